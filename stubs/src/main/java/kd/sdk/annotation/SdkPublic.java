package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the SDK's API marker annotation; it carries no behaviour.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
}
