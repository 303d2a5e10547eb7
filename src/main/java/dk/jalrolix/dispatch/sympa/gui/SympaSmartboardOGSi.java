/*
 * Plugs the Sympa GUI into the smartboard as a server module. bindSmartboardService stores the
 * smartboard service, and activate hands it to a new SympaGuiFactory, so binding has to happen
 * before activation. The class also supplies console help text and a test main method that builds
 * a smartboard service by hand and then runs the same bind-then-activate sequence.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.LogConfigurator;
import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.smartboard.SmartboardService;
import dk.jalrolix.dispatch.smartboard.SmartboardServiceOSGi;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SympaSmartboardOGSi implements CommandProvider, ServerModule {
	private final static Logger log = Logger.getLogger(SympaSmartboardOGSi.class.getName());
	private SmartboardService smartboardService;


	/*-----------------------------------------
	 * Activation
	 -----------------------------------------*/
	public void activate() {
		try {

			log.log(Level.INFO,"Activating "+getClass().getSimpleName());
			
			// Uses the field as it is at activation time, so null is passed if no service has been
			// bound yet.
			new SympaGuiFactory().setSmartboardService(smartboardService);
			
			

		} catch (Exception e) {
			// A failure during activation is printed and not rethrown, so activate always returns
			// normally.
			e.printStackTrace();
		}
	}

	/*-----------------------------------------
	 * Services
	 -----------------------------------------*/
	protected void bindSmartboardService(SmartboardService smartboardService) {
		this.smartboardService = smartboardService;
	}


	/*
	 * Basic console tester
	 */
	@Override
	public String getHelp() {
		return "\n---Sympa Service --\n\n";
	}

	//Main for testing
	public static void main(String[] args){
		Release.setVariant(Release.Variant.PlanAService);
		LogConfigurator.initialize();
		// One cookie manager that accepts all cookies becomes the JVM default and is also passed
		// to the smartboard service, so both use the same cookie store.
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);


		SmartboardServiceOSGi smartboard = new SmartboardServiceOSGi(cookieManager);

		smartboard.activate();

		SympaSmartboardOGSi instance = new SympaSmartboardOGSi();
		// Sets the field directly instead of calling bindSmartboardService, and does so before
		// activate, as the binding order requires.
		instance.smartboardService=smartboard;
		instance.activate();
	}
}
