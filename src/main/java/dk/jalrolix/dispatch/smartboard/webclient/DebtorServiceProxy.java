/*
 * Ties GenericServiceProxy to Debtor: the constructor passes the host and the Debtor JSON utility
 * straight to the superclass, and getResourceType reports Debtor as the resource type this proxy
 * handles.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.debtor.Debtor;
import dk.jalrolix.dispatch.debtor.DebtorService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

/**
 * Proxy for debtors. Retrieval and caching come from GenericServiceProxy.
 */
public class DebtorServiceProxy extends GenericServiceProxy<Debtor> implements DebtorService, WebClient {

    public DebtorServiceProxy(String host, ResourceJSONUtil<Debtor> util) {
        super(host, util);
    }

    @Override
    public Class<? extends AbstractResource> getResourceType() {
        return Debtor.class;
    }

}
