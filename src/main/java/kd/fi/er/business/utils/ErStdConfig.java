/*
 * Reads the expense application's standard configuration, kept as key/value rows in
 * t_er_stdconfig.
 */
package kd.fi.er.business.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class ErStdConfig {

    private static final String SQL = "select fvalue from t_er_stdconfig where fkey = ?";

    private ErStdConfig() {
    }

    /**
     * The fvalue stored under fkey = key, null when there is no such row.
     */
    public static String get(String key) {
        ResultSetHandler<String> handler = rs -> rs.next() ? rs.getString("fvalue") : null;
        return DB.query(DBRoute.of("er"), SQL, new Object[]{key}, handler);
    }
}
