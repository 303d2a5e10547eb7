/*
 * Resource service specialised to Debtor, adding no methods.
 */
package dk.jalrolix.dispatch.debtor;

import dk.jalrolix.dispatch.resource.ResourceService;

public interface DebtorService extends ResourceService<Debtor> {

}
