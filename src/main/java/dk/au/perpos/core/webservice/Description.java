/*
 * Runtime-visible annotation holding a description string that defaults to "None".
 */
package dk.au.perpos.core.webservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    String value() default "None";
}
