// Stand-in for the platform: links between bills, kept as botp_link records that the host saves
// when it pushes one bill from another.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        return linked("t", "s", targetEntity, targetIds);
    }

    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        return linked("s", "t", sourceEntity, sourceIds);
    }

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] entryIds) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        QFilter filter = new QFilter("tentity", "=", entity).and("tentryid", "in", entryIds);
        for (DynamicObject link : DataStore.query("botp_link", new QFilter[]{filter})) {
            BFRowLinkUpNode node = nodes.computeIfAbsent(link.getLong("tentryid"), id -> new BFRowLinkUpNode(
                    new BFRowId(EntityMetadataCache.getTableId(entity), link.getLong("tbillid"), id)));
            BFRowId source = new BFRowId(EntityMetadataCache.getTableId(link.getString("sentity")),
                    link.getLong("sbillid"), link.getLong("sentryid"));
            // Unlike the platform, whose link-up nodes can trace further upstream, this stub gives
            // each source node no sources of its own, so only one level up is found.
            node.getSNodes().put(source, new BFRowLinkUpNode(source));
        }
        return new ArrayList<>(nodes.values());
    }

    private static Map<String, HashSet<Long>> linked(String from, String to, String entity, Long[] ids) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        QFilter filter = new QFilter(from + "entity", "=", entity).and(from + "billid", "in", Arrays.asList(ids));
        for (DynamicObject link : DataStore.query("botp_link", new QFilter[]{filter})) {
            result.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "billid"));
        }
        return result;
    }
}
