/*
 * Helpers for writing cashier results from a reimbursement bill back to its travel orders.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.dao.factory.ErDaoFactory;

/**
 * Static helpers only; the private constructor keeps instances from being made.
 */
public class TripReimWriteBackOrderUtil {
    private static Log logger = LogFactory.getLog(TripReimWriteBackOrderUtil.class);

    // 仅校验的出纳操作
    private static final Set<String> VALIDATE_OPERATES = new HashSet<>(Arrays.asList("payValidate",
            "cancelPayValidate", "refundValidate", "renoteValidate", "cancelRefundValidate", "cancelRenoteValidate"));

    // 商旅订单：酒店、机票、用车、火车、用餐
    private static final List<String> ORDER_ENTITIES = Arrays.asList("er_hotelbill", "er_planebill",
            "er_vehiclebill", "er_trainbill", "er_mealbill");

    private TripReimWriteBackOrderUtil() {
    }

    /**
     * Whether the operation only validates and so writes nothing back.
     */
    public static boolean onlyValidate(String operateName) {
        // An exact, case-sensitive match against the six validate names: "payValidate" gives true,
        // "pay" gives false.
        return VALIDATE_OPERATES.contains(operateName);
    }

    /**
     * Sets reimbursestatus on every travel order that the reimbursement bill was pushed from.
     */
    public static void reimburseStatus(String entity, Object billId, String status) {
        // A Long is used as it is; any other value goes through its string, so Integer 5 or "5"
        // becomes 5L and a non-numeric value throws NumberFormatException.
        Long id = billId instanceof Long ? (Long) billId : Long.valueOf(String.valueOf(billId));
        // Source bills of the reimbursement bill, keyed by source entity name with their ids.
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{id});
        for (Map.Entry<String, HashSet<Long>> source : sourceBills.entrySet()) {
            // Skips sources that are not one of the five travel order entities, and empty id sets,
            // so update never gets an empty "in" filter.
            if (!ORDER_ENTITIES.contains(source.getKey()) || source.getValue().isEmpty()) {
                continue;
            }
            logger.info("反写商旅订单报销状态，订单：{}，ids：{}，status：{}", source.getKey(), source.getValue(), status);
            // One update per order entity sets reimbursestatus on all of its ids, loading and
            // saving them through ErDaoImpl.
            ErDaoFactory.getInstance(source.getKey()).update("reimbursestatus", status,
                    new QFilter("id", "in", source.getValue()));
        }
    }
}
