/*
 * Business-layer trip service of one travel platform: stores the orders, settlements and invoice
 * details that the platform pushes. TripServiceFactory gives the instance for a platform key.
 */
package kd.fi.er.business.trip.service.iservice;

import java.util.List;
import java.util.Map;

public interface ITripService {

    /** Stores each order of params "data" (a JSON array) as an order bill of its business type. */
    void synOrderFromTrip(Map<String, String> params);

    /** Stores each settlement of params "data" (a JSON array) as a checking bill of its type. */
    void synSettlementsFromTrip(Map<String, String> params);

    /** Puts each invoice detail of params "data" on the order bill it names. */
    void getInvoiceDetail(Map<String, List<Object>> params);
}
