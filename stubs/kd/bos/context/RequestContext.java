/*
 * Stand-in for the business platform (kd.bos), which no registry serves: the context of the current
 * request, here the current user.
 */
package kd.bos.context;

public class RequestContext {
    /**
     * All threads share this one; the platform's context is per thread.
     */
    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId;

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
