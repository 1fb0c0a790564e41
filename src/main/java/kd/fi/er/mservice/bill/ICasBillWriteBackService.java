/*
 * Service that the cashier calls to write its receipt events back to expense bills.
 */
package kd.fi.er.mservice.bill;

import java.util.Map;

public interface ICasBillWriteBackService {

    /**
     * Writes back one cashier event, param being its parameter map.
     */
    Map<String, Object> execute(Object param);

    /**
     * The same, shardingDatabase telling whether the coordinated service clears the link fields.
     */
    Map<String, Object> execute(Object param, boolean shardingDatabase);
}
