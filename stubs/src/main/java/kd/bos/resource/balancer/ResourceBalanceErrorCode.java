package kd.bos.resource.balancer;

import kd.bos.exception.ErrorCode;

/**
 * Stand-in for the resource balancer's error codes.
 */
public class ResourceBalanceErrorCode {

    public static final ErrorCode rejectedException = new ErrorCode("bos.resourceBalance_rejected", "%s");
}
