/*
 * Runtime marker annotation for types that carries a bizType, which is "pigeon" unless it is set.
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
public @interface DispatchActivate {

    String bizType() default "pigeon";

}
