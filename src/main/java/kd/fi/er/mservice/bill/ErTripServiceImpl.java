/*
 * Routes travel-platform calls from the microservice layer to the business layer. Order,
 * settlement and invoice sync calls read the "service" key from the request map, ask
 * TripServiceFactory for the matching business-layer ITripService and pass the data on.
 * Notifications go to TripAINotifyHandler, and the resulting ApiResult is returned as a JSON
 * string. No state is kept between calls.
 */
package kd.fi.er.mservice.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.openapi.Handler.TripAINotifyHandler;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;

public class ErTripServiceImpl implements ITripService {

    private static final Log logger = LogFactory.getLog(ErTripServiceImpl.class);

    @Override
    public void synOrderFromTrip(Map<String, String> params) throws Exception {
        String service = params.get("service");
        // The business-layer ITripService has the same simple name as the interface implemented
        // here, so it is referenced by its full name.
        kd.fi.er.business.trip.service.iservice.ITripService tripService = TripServiceFactory.getTripService(service);
        tripService.synOrderFromTrip(params);
    }

    @Override
    public void synSettlementsFromTrip(Map<String, String> params) throws Exception {
        String service = params.get("service");
        kd.fi.er.business.trip.service.iservice.ITripService tripService = TripServiceFactory.getTripService(service);
        tripService.synSettlementsFromTrip(params);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void syncInvoiceOrder(Map<String, String> paramMap) throws Exception {
        Map<String, List<Object>> paraMap = new HashMap<>();
        String data = paramMap.get("data");
        String service = paramMap.get("service");
        // The "data" value must be a JSON array string. Its elements are copied into a plain list
        // under the key "data", which is the map shape getInvoiceDetail receives.
        JSONArray dataObject = JSONArray.parseArray(data);
        paraMap.put("data",new ArrayList<>(dataObject));
        kd.fi.er.business.trip.service.iservice.ITripService tripService = TripServiceFactory.getTripService(service);
        tripService.getInvoiceDetail(paraMap);
    }

    @Override
    public String syncNotify(Map<String, Object> params) throws Exception {
        ApiResult result = new ApiResult();
        // A missing or empty notify_type never reaches the handler; it returns a failure result
        // with error code 500 instead.
        if (null != params.get("notify_type") && !params.get("notify_type").toString().isEmpty()) {
            TripAINotifyHandler handler = new TripAINotifyHandler();
            result = handler.doHandleAINotify(params);
        } else {
            result.setErrorCode("500");
            result.setSuccess(Boolean.FALSE);
            result.setMessage("not supported notify_type");
        }

        return JSON.toJSONString(result);
    }
}
