// Stand-in for the platform: the message centre, keeping each message sent.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
    }

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
