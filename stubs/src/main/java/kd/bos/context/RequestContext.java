package kd.bos.context;

/**
 * Stand-in for the platform's request context: tenant, account, user and trace of the current
 * call, bound to the current thread.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private long currUserId;
    private String traceId;

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext requestContext) {
        current.set(requestContext);
    }

    /**
     * A new empty context; with setCurrent it becomes the current thread's context.
     */
    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        if (setCurrent) {
            set(rc);
        }
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
