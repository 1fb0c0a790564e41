// Stand-in for the platform: the request context of the current thread.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT =
            ThreadLocal.withInitial(() -> new RequestContext("", ""));

    private final String traceId;
    private final String userName;

    public RequestContext(String traceId, String userName) {
        this.traceId = traceId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserName() {
        return userName;
    }
}
