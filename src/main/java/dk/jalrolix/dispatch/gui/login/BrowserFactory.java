package dk.jalrolix.dispatch.gui.login;

import dk.au.perpos.core.userauthentication.openidconnect.Browser;

import java.util.function.Supplier;

/**
 * Holds the active {@link Browser} factory used for OIDC logins.
 * <p>
 * Without an override, the factory returns a fresh {@link DefaultBrowser} per
 * call.
 * <p>
 * A stub can be installed via {@link #setOverride(Supplier)} and removed again
 * with {@link #clearOverride()}.
 */
public final class BrowserFactory {

    /**
     * Volatile because create() also runs on SwingWorker background threads, so an override
     * installed on another thread is seen there.
     */
    private static volatile Supplier<Browser> override = null;

    private BrowserFactory() {}

    /**
     * Install a Browser factory used by subsequent {@link #create()} calls.
     */
    public static void setOverride(Supplier<Browser> supplier) {
        override = supplier;
    }

    /** Remove any override installed by {@link #setOverride(Supplier)}. */
    public static void clearOverride() {
        override = null;
    }

    /** Returns the override (if installed) or a fresh {@link DefaultBrowser}. */
    public static Browser create() {
        // Read the field once so a concurrent clearOverride() between the null check and get()
        // cannot cause a NullPointerException.
        Supplier<Browser> s = override;
        return s != null ? s.get() : new DefaultBrowser();
    }
}
