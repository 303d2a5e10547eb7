/*
 * Rota visit service, combining general resource access with lookup by source.
 */
package dk.jalrolix.dispatch.rota;

import dk.jalrolix.dispatch.resource.ResourceBySourceService;
import dk.jalrolix.dispatch.resource.ResourceService;

public interface Rota extends ResourceService<RotaVisit>, ResourceBySourceService<RotaVisit>
{

}
