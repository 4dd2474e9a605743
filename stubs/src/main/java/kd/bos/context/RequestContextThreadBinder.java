package kd.bos.context;

/**
 * Stand-in for the platform's binder: makes the context the current thread's.
 */
public class RequestContextThreadBinder {

    public static void bind(RequestContext requestContext) {
        RequestContext.set(requestContext);
    }
}
