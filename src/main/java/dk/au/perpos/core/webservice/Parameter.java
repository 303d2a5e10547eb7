/*
 * Runtime-visible annotation describing one named parameter, which is required unless optional is
 * set true.
 */
package dk.au.perpos.core.webservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    String name();

    String description();

    boolean optional() default false;
}
