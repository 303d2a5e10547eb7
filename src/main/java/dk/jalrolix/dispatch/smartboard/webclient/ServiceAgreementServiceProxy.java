/*
 * Client-side proxy for service agreements that keeps its cached agreements in step with customers
 * and geo locations. The constructor registers the customer stream as a source and adds three
 * refresh handlers. A geo location update drops and refetches each agreement that refers to that
 * location directly or through its customer. A customer update does the same for agreements
 * holding an older copy of that customer. An update of an agreement pushes its geo locations into
 * the geo location proxy's cache.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.resource.ResourceByDateService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.smartboard.webclient.generic.GenericServiceProxy;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;

import java.util.Arrays;
import java.util.List;

public class ServiceAgreementServiceProxy extends GenericServiceProxy<ServiceAgreement>
        implements ServiceAgreementService, ResourceByDateService<ServiceAgreement>
{

    public ServiceAgreementServiceProxy(String host, ResourceJSONUtil<ServiceAgreement> util,
            ResourceEventStream<Customer> customerStream,
            GeoLocationServiceProxy gls)
    {
        super(host, util);
        addSourceStreams(customerStream);

        gls.resourceUpdated().addRefreshHandler((source, e) ->
        {
            for (ServiceAgreement sa : getResources(null, -1, null))
                {
                    if (GeoLocatedResource.refersTo(sa, e.getUpdated())
                            || GeoLocatedResource.refersTo(sa.getCustomer(), e.getUpdated()))
                        {
                            // Clearing the trunk cache entry first keeps the following getResource
                            // from returning the stale cached agreement.
                            clearCache(sa, ResourceBranchFilter.trunk);
                            getResource(sa.getId());
                        }
                }
        });

        customerStream.addRefreshHandler((source, e) ->
        {
            for (ServiceAgreement sa : getResources(null, -1, null))
                {
                    // Only agreements whose customer is the same resource as the update, but
                    // older, are refreshed.
                    if (sa.getCustomer().isSameResourceAndNewer(e.getUpdated()))
                        {
                            clearCache(sa, ResourceBranchFilter.trunk);
                            getResource(sa.getId());

                        }
                }
        });

        resourceUpdated.addRefreshHandler((source, e) ->
        {
            e.getUpdated().getGeoLocations().forEach(gl -> gls.cache(gl));
        });
    }

    @Override
    public Class<? extends AbstractResource> getResourceType()
    {
        return ServiceAgreement.class;
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes()
    {
        return Arrays.asList(Customer.class);
    }
}
