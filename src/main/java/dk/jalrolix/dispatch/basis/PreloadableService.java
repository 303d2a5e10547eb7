/*
 * Contract for services that preload data, report whether that is done, and notify listeners given
 * a String.
 */
package dk.jalrolix.dispatch.basis;

import java.util.function.Consumer;

public interface PreloadableService {

	public boolean isPreloaded();

	public void addPreloadedListener( Consumer<String> consumer );

	public void preload(boolean skip);

}
