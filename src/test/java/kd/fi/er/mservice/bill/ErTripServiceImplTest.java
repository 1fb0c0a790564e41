/*
 * Runs ErTripServiceImpl against the stored data and checks its results. Orders land in an order
 * bill per businesstype, settlements land in checking bills, and invoice details go onto the order
 * bill they name. Notifications dispatch by notify_type, and a blank service is refused before
 * anything is stored. Helpers build request maps and JSON rows, and count bills over all order and
 * checking entities.
 */
package kd.fi.er.mservice.bill;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.er.mservice.PlatformTestBase;

class ErTripServiceImplTest extends PlatformTestBase {
    private final ErTripServiceImpl svc = new ErTripServiceImpl();

    /**
     * service is the platform name; data is a JSON array in string form.
     */
    private static Map<String, String> req(String service, String data) {
        Map<String, String> m = new HashMap<>();
        m.put("service", service);
        m.put("data", data);
        return m;
    }

    /**
     * more is appended raw after businesstype, so it must start with a comma. For example,
     * row("H1", 1, ",\"amount\":320.5") gives {"orderno":"H1","businesstype":1,"amount":320.5}.
     */
    private static String row(String no, int type, String more) {
        return "{\"orderno\":\"" + no + "\",\"businesstype\":" + type + more + "}";
    }

    /**
     * Asserts exactly one bill of the entity (the entity name is the failure message) and returns
     * it.
     */
    private static DynamicObject only(String entity) {
        List<DynamicObject> bills = all(entity);
        assertEquals(1, bills.size(), entity);
        return bills.get(0);
    }

    /**
     * Five business kinds, each with an order entity and a checking entity, so ten entities are
     * counted in all.
     */
    private static int stored() {
        int n = 0;
        for (String k : new String[]{"hotel", "plane", "vehicle", "train", "meal"}) {
            n += all("er_" + k + "bill").size() + all("er_" + k + "checkingbill").size();
        }
        return n;
    }

    /**
     * data is an Object because notifications are tested with both a parsed JSON array and a raw
     * string.
     */
    private String notify(Object type, String service, Object data) throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("notify_type", type);
        m.put("service", service);
        m.put("data", data);
        return svc.syncNotify(m);
    }

    @Test
    void ordersAreStoredAsOrderBillsOfTheirType() throws Exception {
        // businesstype 1 goes to the hotel bill and 5 to the meal bill; a total of 2 shows each
        // row lands in exactly one bill.
        svc.synOrderFromTrip(req("ctrip", "[" + row("H1", 1, ",\"amount\":320.5") + "," + row("M1", 5, "") + "]"));
        DynamicObject hotel = only("er_hotelbill");
        assertEquals("H1", hotel.getString("orderno"));
        assertEquals("ctrip", hotel.getString("platform"));
        // compareTo is used because BigDecimal.equals also compares scale, and the stored amount
        // may carry a different scale.
        assertEquals(0, new BigDecimal("320.5").compareTo(hotel.getBigDecimal("amount")));
        assertEquals("5", only("er_mealbill").getString("businesstype"));
        assertEquals(2, stored());
    }

    @Test
    void sameOrderNumberUpdatesItsBill() throws Exception {
        svc.synOrderFromTrip(req("ctrip", "[" + row("P1", 2, ",\"amount\":100") + "]"));
        Object id = only("er_planebill").getPkValue();
        // The same order number a second time keeps the same primary key and takes the new amount,
        // so it updates rather than inserts.
        svc.synOrderFromTrip(req("ctrip", "[" + row("P1", 2, ",\"amount\":250") + "]"));
        DynamicObject plane = only("er_planebill");
        assertEquals(id, plane.getPkValue());
        assertEquals(0, new BigDecimal(250).compareTo(plane.getBigDecimal("amount")));
    }

    @Test
    void settlementsAreStoredInCheckingBills() throws Exception {
        // businesstype 3 goes to the vehicle checking bill and 4 to the train checking bill.
        svc.synSettlementsFromTrip(req("ctrip", "[" + row("V1", 3, ",\"amount\":40") + "," + row("T1", 4, "") + "]"));
        assertEquals("ctrip", only("er_vehiclecheckingbill").getString("platform"));
        assertEquals("T1", only("er_traincheckingbill").getString("orderno"));
        assertEquals(2, stored());
    }

    @Test
    void invoiceDetailsGoOnTheOrderBillTheyName() throws Exception {
        svc.synOrderFromTrip(req("ctrip", "[" + row("T1", 4, "") + "]"));
        // T9 has no order bill, and the count staying at 1 shows an invoice for an unknown order
        // creates nothing.
        svc.syncInvoiceOrder(req("ctrip", "[" + row("T1", 4, ",\"invoiceno\":\"INV-1\",\"invoiceamount\":88")
                + "," + row("T9", 4, ",\"invoiceno\":\"INV-9\"") + "]"));
        DynamicObject train = only("er_trainbill");
        assertEquals("INV-1", train.getString("invoiceno"));
        assertEquals(0, new BigDecimal(88).compareTo(train.getBigDecimal("invoiceamount")));
        assertEquals(1, stored());
    }

    @Test
    void handledNotificationsSucceedAndStore() throws Exception {
        String[][] cases = {{"order", "er_hotelbill"}, {"settlement", "er_hotelcheckingbill"}};
        for (String[] c : cases) {
            // Order and settlement notifications store rows the same way the sync methods do; here
            // the data is passed as a parsed array.
            JSONObject r = JSON.parseObject(notify(c[0], "ctrip", JSON.parseArray("[" + row("H1", 1, "") + "]")));
            assertTrue(r.getBooleanValue("success"), c[0]);
            assertEquals("H1", only(c[1]).getString("orderno"));
        }
        assertTrue(JSON.parseObject(notify("invoice", "ctrip", "[" + row("H1", 1, ",\"invoiceno\":\"I1\"") + "]")).getBooleanValue("success"));
        assertEquals("I1", only("er_hotelbill").getString("invoiceno"));
    }

    @Test
    void notifyRefusalsStoreNothing() throws Exception {
        // Null, empty and unknown types all give error code 500 with the same message, and none of
        // them stores a row.
        for (Object type : new Object[]{null, "", "refund"}) {
            JSONObject r = JSON.parseObject(notify(type, "ctrip", "[" + row("H1", 1, "") + "]"));
            assertEquals("500", r.getString("errorCode"));
            assertFalse(r.getBooleanValue("success"));
            assertEquals("not supported notify_type", r.getString("message"));
        }
        assertEquals(0, stored());
    }

    @Test
    void blankServiceIsRefused() {
        String data = "[" + row("H1", 1, "") + "]";
        // Whitespace, null and empty service values are all refused, for every entry point.
        assertThrows(KDBizException.class, () -> svc.synOrderFromTrip(req(" ", data)));
        assertThrows(KDBizException.class, () -> svc.synSettlementsFromTrip(req(null, data)));
        assertThrows(KDBizException.class, () -> svc.syncInvoiceOrder(req("", data)));
        assertThrows(KDBizException.class, () -> notify("order", " ", data));
        assertEquals(0, stored());
    }
}
