/*
 * Runtime-visible annotation listing ResourceHandler operations; no default, so it must be given.
 */
package dk.au.perpos.core.webservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Operations {
    ResourceHandler.Operation[] operations();
}
