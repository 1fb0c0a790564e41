/*
 * Gives the trip service for the travel platform that a request names in its "service" key.
 * Every platform is served by TripServiceImpl, which records the key on what it stores.
 */
package kd.fi.er.business.trip.service.factory;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.service.impl.TripServiceImpl;
import kd.fi.er.business.trip.service.iservice.ITripService;

public class TripServiceFactory {

    private TripServiceFactory() {
    }

    /**
     * A blank platform key names no platform, so the request is refused before anything is stored.
     */
    public static ITripService getTripService(String service) {
        if (StringUtils.isBlank(service)) {
            throw new KDBizException(ResManager.loadKDString("商旅平台标识不能为空。", "TripServiceFactory_0", "fi-er-business"));
        }
        return new TripServiceImpl(service.trim());
    }
}
