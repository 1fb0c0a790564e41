/*
 * Handles notifications that a travel platform pushes. The notify_type says what the "data"
 * holds: "order" (new or changed orders), "settlement" (settlements) or "invoice" (invoice
 * details). Each goes to the trip service of the platform named in "service"; any other
 * notify_type is refused with a failure result and nothing is stored.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;

public class TripAINotifyHandler {

    private static final Log logger = LogFactory.getLog(TripAINotifyHandler.class);

    public ApiResult doHandleAINotify(Map<String, Object> params) {
        String notifyType = String.valueOf(params.get("notify_type"));
        Object service = params.get("service");
        Object data = params.get("data");
        // data may arrive as a JSON string or as an already parsed JSON array
        String dataStr = data == null || data instanceof String ? (String) data : JSON.toJSONString(data);
        Map<String, String> syncParams = new HashMap<>(4);
        syncParams.put("service", service == null ? null : service.toString());
        syncParams.put("data", dataStr);
        ApiResult result = new ApiResult();
        switch (notifyType) {
            case "order":
                getTripService(syncParams).synOrderFromTrip(syncParams);
                break;
            case "settlement":
                getTripService(syncParams).synSettlementsFromTrip(syncParams);
                break;
            case "invoice":
                ITripService tripService = getTripService(syncParams);
                List<Object> details = dataStr == null ? null : JSON.parseArray(dataStr);
                Map<String, List<Object>> invoiceParams = new HashMap<>(2);
                invoiceParams.put("data", details == null ? new ArrayList<>(0) : new ArrayList<>(details));
                tripService.getInvoiceDetail(invoiceParams);
                break;
            default:
                logger.warn("不支持的商旅通知类型：{}", notifyType);
                result.setErrorCode("500");
                result.setSuccess(false);
                result.setMessage("not supported notify_type");
                return result;
        }
        result.setErrorCode("0");
        result.setSuccess(true);
        result.setMessage("success");
        return result;
    }

    private static ITripService getTripService(Map<String, String> syncParams) {
        return TripServiceFactory.getTripService(syncParams.get("service"));
    }
}
