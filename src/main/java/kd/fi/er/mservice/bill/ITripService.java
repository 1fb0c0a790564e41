/*
 * Microservice entry for travel-platform calls: order, settlement and invoice sync, and
 * notifications. ErTripServiceImpl implements it.
 */
package kd.fi.er.mservice.bill;

import java.util.Map;

public interface ITripService {

    /** Stores the orders in the request's "data" for the platform named by "service". */
    void synOrderFromTrip(Map<String, String> params) throws Exception;

    /** Stores the settlements in the request's "data" for the platform named by "service". */
    void synSettlementsFromTrip(Map<String, String> params) throws Exception;

    /** Puts the invoice details in the request's "data" (a JSON array) on their order bills. */
    void syncInvoiceOrder(Map<String, String> paramMap) throws Exception;

    /** Handles a platform notification and returns the ApiResult as a JSON string. */
    String syncNotify(Map<String, Object> params) throws Exception;
}
