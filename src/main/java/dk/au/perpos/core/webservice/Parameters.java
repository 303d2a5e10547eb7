/*
 * Runtime-visible annotation grouping Parameter entries; the list is empty by default.
 */
package dk.au.perpos.core.webservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Parameters {
    Parameter[] parameters() default {};

}
