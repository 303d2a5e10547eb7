/*
 * Defines what the smartboard offers to its parts: clients can be added, tabs are shown by id
 * through a provider that builds the tab component from a ServiceManager, and the service manager
 * is exposed.
 */
package dk.jalrolix.dispatch.smartboard;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.Component;

/**
 * A service for interacting with the smartboard.
 */
public interface SmartboardService {

	interface SmartboardComponentProvider {
		Component getComponent(ServiceManager serviceManager);
	}

	/**
	 * A callback through which an object receives the service.
	 */
	interface SmartboardUser {
		void setSmartboardService(SmartboardService service);
	}

    /** Add a client to the smartboard */
    void addSmatboardClient(WebClient client);

    void showTab(String id, SmartboardComponentProvider componentProvider);

    public static final String CLIENT_TENANT = "clientTenant";

    public ServiceManager getServiceManager();

}
