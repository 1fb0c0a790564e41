/*
 * Trip service of one travel platform. Orders and settlements arrive as JSON arrays in the
 * request's "data"; each element names its order number ("orderno") and business type
 * ("businesstype": 1 hotel, 2 plane, 3 vehicle, 4 train, 5 meal), which selects the order bill or
 * checking bill entity it is stored in. A bill already stored under the same order number is
 * updated rather than duplicated. Invoice details are put on the order bill they name.
 */
package kd.fi.er.business.trip.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.service.iservice.ITripService;

public class TripServiceImpl implements ITripService {

    private static final Log logger = LogFactory.getLog(TripServiceImpl.class);

    // 业务类型 -> 订单实体：酒店、机票、用车、火车、用餐
    private static final Map<String, String> ORDER_ENTITIES = new HashMap<>(8);
    // 业务类型 -> 对账单实体
    private static final Map<String, String> CHECKING_ENTITIES = new HashMap<>(8);

    static {
        ORDER_ENTITIES.put("1", "er_hotelbill");
        ORDER_ENTITIES.put("2", "er_planebill");
        ORDER_ENTITIES.put("3", "er_vehiclebill");
        ORDER_ENTITIES.put("4", "er_trainbill");
        ORDER_ENTITIES.put("5", "er_mealbill");
        CHECKING_ENTITIES.put("1", "er_hotelcheckingbill");
        CHECKING_ENTITIES.put("2", "er_planecheckingbill");
        CHECKING_ENTITIES.put("3", "er_vehiclecheckingbill");
        CHECKING_ENTITIES.put("4", "er_traincheckingbill");
        CHECKING_ENTITIES.put("5", "er_mealcheckingbill");
    }

    // 商旅平台标识
    private final String platform;

    public TripServiceImpl(String platform) {
        this.platform = platform;
    }

    @Override
    public void synOrderFromTrip(Map<String, String> params) {
        for (Object order : parseData(params.get("data"))) {
            storeBill(ORDER_ENTITIES, order, true);
        }
    }

    @Override
    public void synSettlementsFromTrip(Map<String, String> params) {
        for (Object settlement : parseData(params.get("data"))) {
            storeBill(CHECKING_ENTITIES, settlement, true);
        }
    }

    @Override
    public void getInvoiceDetail(Map<String, List<Object>> params) {
        List<Object> details = params.get("data");
        if (details == null) {
            return;
        }
        for (Object detail : details) {
            // 发票明细只更新已同步的订单，不新建
            storeBill(ORDER_ENTITIES, detail, false);
        }
    }

    private static List<Object> parseData(String data) {
        List<Object> rows = data == null || data.trim().isEmpty() ? null : JSON.parseArray(data);
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * Stores one element of the platform's data in the bill of its business type that carries the
     * same order number: that bill is updated, or, when there is none and create is true, a new
     * one is made (otherwise the element is skipped). Every value whose key the entity declares is
     * set, and an order or settlement also records the platform.
     */
    @SuppressWarnings("unchecked")
    private void storeBill(Map<String, String> entities, Object element, boolean create) {
        Map<String, Object> values = (Map<String, Object>) element;
        Object orderNo = values.get("orderno");
        String businessType = String.valueOf(values.get("businesstype"));
        String entity = entities.get(businessType);
        if (entity == null || orderNo == null) {
            logger.warn("商旅同步数据缺少订单号或业务类型不支持，已跳过：{}", JSON.toJSONString(values));
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity, "id",
                new QFilter[]{new QFilter("orderno", "=", orderNo.toString())});
        if (bill == null) {
            if (!create) {
                logger.warn("未找到订单号{}对应的{}，已跳过", orderNo, entity);
                return;
            }
            bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        }
        DynamicObjectType type = bill.getDynamicObjectType();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!"id".equals(value.getKey()) && type.getProperty(value.getKey()) != null) {
                bill.set(value.getKey(), value.getValue());
            }
        }
        // 订单号、业务类型按字符串保存，同一订单再次推送时按订单号找回
        bill.set("orderno", orderNo.toString());
        bill.set("businesstype", businessType);
        if (create) {
            bill.set("platform", platform);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        logger.info("商旅平台{}同步{}，订单号：{}", platform, entity, orderNo);
    }
}
