/*
 * Sends expense-bill messages through the platform message centre.
 */
package kd.fi.er.business.message;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErMessageServiceHelper {
    private static Log logger = LogFactory.getLog(ErMessageServiceHelper.class);

    private ErMessageServiceHelper() {
    }

    /**
     * One message per bill, about that bill, to the user held in receiverField, under the template
     * key. A bill without a receiver sends nothing.
     */
    public static void sendMessage(DynamicObject[] bills, String entity, String receiverField, String template) {
        for (DynamicObject bill : bills) {
            Object receiver = ErCommonUtils.getPk(bill.get(receiverField));
            if (receiver == null || "".equals(receiver)) {
                logger.warn("单据{}没有消息接收人，字段：{}", bill.getPkValue(), receiverField);
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setUserIds(Collections.singletonList(Long.valueOf(String.valueOf(receiver))));
            message.setEntityNumber(entity);
            message.setBizDataId(Long.valueOf(String.valueOf(bill.getPkValue())));
            message.setTag(template);
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
