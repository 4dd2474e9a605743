/*
 * Helpers that bind a request context to the current thread: set publishes a given context through
 * RequestContext and the thread binder, while the create methods build a new context for RPC or
 * database work and bind it.
 */
package kd.bos.pigeon.core.support;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.trace.util.TraceIdUtil;

public class PigeonRequestContextUtil {
	
	public static void set(RequestContext requestContext) {
		RequestContext.set(requestContext);
		RequestContextThreadBinder.bind(requestContext);
	}

	public static void createRpcRequestContext() {
		createRpcRequestContext(null,null);
	}

	public static void createRpcRequestContext(String tenantId,String accountId) {
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		// Only the RPC variant gives the new context a fresh trace id; the no-argument overload
		// stores null tenant and account as is.
		rc.setTraceId(TraceIdUtil.createTraceIdString());
		RequestContextThreadBinder.bind(rc);
	}

	public static void createDbRequestContext(String tenantId, String accountId) {
		RequestContext rc = RequestContext.create(true);
		RequestContext.get().setTenantId(tenantId);
		RequestContext.get().setAccountId(accountId);
		RequestContextThreadBinder.bind(rc);
	}
}
