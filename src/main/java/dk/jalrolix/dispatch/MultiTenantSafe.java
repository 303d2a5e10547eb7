package dk.jalrolix.dispatch;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code as safe to use with multiple tenants.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiTenantSafe {
	/**
	 * Sometimes you need a key to differentiate between rez types
	 */
	String key() default "";
}
