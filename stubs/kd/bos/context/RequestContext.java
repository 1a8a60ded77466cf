// Stand-in for the platform class kd.bos.context.RequestContext: one process-wide context with the current user.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();
    private long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
