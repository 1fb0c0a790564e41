/*
 * Tells the kinds of expense bills apart by their entity name.
 */
package kd.fi.er.business.utils;

/**
 * Each check is an equals call on the constant, so it is case-sensitive and a null entity gives
 * false rather than an exception.
 */
public class ErEntityTypeUtils {
    // 费用分摊单
    public static final String SHARE_BILL = "er_sharebill";
    // 日常费用报销单
    public static final String DAILY_REIMBURSE_BILL = "er_dailyreimbursebill";
    // 对公费用报销单
    public static final String PUBLIC_REIMBURSE_BILL = "er_publicreimbursebill";
    // 差旅费用报销单
    public static final String TRIP_REIMBURSE_BILL = "er_tripreimbursebill";
    // 商旅付款申请单
    public static final String CHECKINGPAY_BILL = "er_checkingpaybill";

    /**
     * The class holds only constants and static checks, so it is never instantiated.
     */
    private ErEntityTypeUtils() {
    }

    /**
     * True only for exactly "er_sharebill"; for example "ER_SHAREBILL" gives false.
     */
    public static boolean isShareBill(String entity) {
        return SHARE_BILL.equals(entity);
    }

    public static boolean isDailyReimburseBill(String entity) {
        return DAILY_REIMBURSE_BILL.equals(entity);
    }

    public static boolean isPublicReimburseBill(String entity) {
        return PUBLIC_REIMBURSE_BILL.equals(entity);
    }

    public static boolean isTripReimburseBill(String entity) {
        return TRIP_REIMBURSE_BILL.equals(entity);
    }

    /**
     * "er_checkingpaybill" is also the entity that the payment write-back in PlatformExample saves
     * its bill as.
     */
    public static boolean isCheckingpayBill(String entity) {
        return CHECKINGPAY_BILL.equals(entity);
    }
}
