/*
 * Runtime annotation that enlists a filter class in the chain builder: bizType picks its chain and
 * order picks its position.
 */
package kd.bos.pigeon.dispatch.support;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DispatchOrderActivate {

    // "common" puts the filter into every bizType's chain.
    String bizType() default "common";

    // Lower values run earlier in a chain.
    int order() default 0;
}
