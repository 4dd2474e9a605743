package kd.bos.mservice.spi.circuitbreaker;

import java.util.concurrent.Callable;

/**
 * Guards a named resource: begin() enters it (and may refuse), end() leaves it.
 */
public interface Circuitbreaker {

    Circuitbreaker withName(String name);

    Circuitbreaker withParams(Object... params);

    void setContent(String content);

    void setContent(String content, String appId);

    void setContent(String content, String tenantId, String appId);

    Circuitbreaker begin();

    void end();

    <T> T call(Callable<T> callable);
}
