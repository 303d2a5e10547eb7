/*
 * Base for customer attributes whose cells must be redrawn when either the customer itself or one
 * of its rota visits changes. The constructor subscribes to the update events of both services and
 * maps each event to the customer id it concerns. When the rota is also a CachedService, it tracks
 * that cache's cleaning counter and refreshes every cell once after each clean.
 */
package dk.jalrolix.dispatch.sympa.attributes;

import dk.jalrolix.dispatch.basis.CachedService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;

/**
 * Refresh attribute if customer or rota visit changed
 */
public abstract class CustomerRotaRefreshAttribute extends AbstractResourceAttribute<Customer> {
    /**
     * Set only when the rota is a CachedService; otherwise it stays null, which turns off the
     * refresh-all check.
     */
    CachedService cachedRota;
    /**
     * Last cache-clean count seen. A rota event with a higher counter triggers one full refresh
     * and moves this value up, so the later events after a single clean do not refresh everything
     * again.
     */
    private long cacheCleanedCounter = 0L;
    public CustomerRotaRefreshAttribute(String attributeId, Rota rota, CustomerService customerService) {
        super(attributeId);
        customerService
            .resourceUpdated()
            .addRefreshHandler((source, event) -> {
                // update all cells with this customerID. The customer has been edited
                VersionRefreshResourceEvent e = (VersionRefreshResourceEvent) event;
                Customer c = (Customer) e.getUpdated();
                resourceRefreshed(c.getId());
            });
        if (rota instanceof CachedService) {
            cachedRota = (CachedService) rota; // maintain attribute cache
            cacheCleanedCounter = cachedRota.getCacheCleanedCounter();
        }
        rota
            .resourceUpdated()
            .addRefreshHandler((source, event) -> {
                // update all cells with this customerID. The rotaVisit has been edited
                VersionRefreshResourceEvent e = (VersionRefreshResourceEvent) event;
                if (cachedRota!= null && cachedRota.getCacheCleanedCounter() > cacheCleanedCounter) {
                    // refresh all attributes
                    cacheCleanedCounter = cachedRota.getCacheCleanedCounter();
                    resourceRefreshAll();
                }
                // A visit without a customer id refreshes no single customer, though the full
                // refresh above may still have run.
                String customerId = ((RotaVisit)e.getUpdated()).getCustomerId();
                if (customerId != null) {
                    resourceRefreshed(((RotaVisit) e.getUpdated()).getCustomerId());
                }
            });
    }

    public boolean isCached() {
        return true;
    }
}
