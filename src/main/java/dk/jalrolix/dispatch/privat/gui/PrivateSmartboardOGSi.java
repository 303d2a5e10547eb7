/*
 * Wires the private smartboard GUI into the smartboard service. In activate, a notification
 * service proxy is registered as a smartboard client and given to a PrivateGuiFactory, which then
 * receives the smartboard service and installs the employee access description. The smartboard
 * service must already be bound, either by OSGi through bindSmartboardService or by main assigning
 * the field directly. Standalone, main sets the release variant and logging, installs a JVM-wide
 * cookie manager, and activates the smartboard before this module.
 */
package dk.jalrolix.dispatch.privat.gui;

import dk.jalrolix.dispatch.LogConfigurator;
import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.notification.web.NotificationServiceProxy;
import dk.jalrolix.dispatch.smartboard.SmartboardService;
import dk.jalrolix.dispatch.smartboard.SmartboardServiceOSGi;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OSGi module for the private smartboard GUI; can also be started standalone with <code>main()</code>.<br/>
 * The smartboard service must be bound before this is activated.
 */
public class PrivateSmartboardOGSi implements CommandProvider, ServerModule {
	
	private static final Logger log = Logger.getLogger(PrivateSmartboardOGSi.class.getName());
	
	/**
	 * Stays null until bound; activating earlier throws a NullPointerException, which activate
	 * catches and only prints.
	 */
	private SmartboardService smartboardService;
	
	public void activate() {
		try {
			log.log(Level.INFO, "Activating " + this.getClass().getSimpleName());
			final NotificationServiceProxy notificationService = new NotificationServiceProxy();
			smartboardService.addSmatboardClient(notificationService);
			
			final PrivateGuiFactory factory = new PrivateGuiFactory();
			// The notification service is set before the smartboard service, because setting the
			// smartboard service installs the description, which reads it.
			factory.setNotificationService(notificationService);
			factory.setSmartboardService(smartboardService);
		} catch (Exception e) {
			// Failures are only printed, so activation returns normally even if the description
			// was never installed.
			e.printStackTrace();
		}
	}
	
	/**
	 * OSGi DS invoked method
	 */
	protected void bindSmartboardService(final SmartboardService smartboardService) {
		this.smartboardService = smartboardService;
	}
	
	@Override
	public String getHelp() {
		return "\n---Sympa Service --\n\n";
	}
	
	public static void main(final String[] args) {
		Release.setVariant(Release.Variant.PlanAPrivat);
		LogConfigurator.initialize();		
		// The same manager becomes the JVM default and is passed to the smartboard, so both share
		// one cookie store that accepts all cookies.
		final CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);		
		final SmartboardServiceOSGi smartboard = new SmartboardServiceOSGi(cookieManager);
		smartboard.activate();
		final PrivateSmartboardOGSi instance = new PrivateSmartboardOGSi();
		// Direct field assignment stands in for the OSGi binding call when running without a
		// container.
		instance.smartboardService = smartboard;
		instance.activate();
 	}

}
