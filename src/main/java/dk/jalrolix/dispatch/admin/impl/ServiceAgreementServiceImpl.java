/*
 * Service for service agreements. It rejects updates whose end date precedes their start date,
 * builds each new version as a ServiceAgreementImpl, and uses the end date to decide which
 * agreements go into initial and by-source requests. activate registers two monitored long
 * settings, each defaulting to 30 days, and adds two resource event rules.
 */
package dk.jalrolix.dispatch.admin.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.rules.AlignWithCustomerStateEventRule;
import dk.jalrolix.dispatch.admin.rules.UpdateChildServiceAgreementStateEventRule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.resource.InvalidUpdateException;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ServiceAgreementServiceImpl extends AbstractResourceService<ServiceAgreement> implements ServiceAgreementService {

    private Long initialCutoff = null;
    private Long bySourceCutoff = null;

    @Override
    public void activate(ResourcesStorageInterface<ServiceAgreement> storage, PropertyService propertyService) {
        super.activate(storage, propertyService);
        // The callback stores each delivered value in the field read by include; while the field
        // is null, include applies no cutoff.
        PropertySetValueMonitor.getLongValueMonitor(
                propertyService,
                "serverconfiguration",
                "serviceAgreementInitialRequestCutoff",
                30L
        ).setAndFireCallback(c -> initialCutoff = c);

        PropertySetValueMonitor.getLongValueMonitor(
                propertyService,
                "serverconfiguration",
                "serviceAgreementBySourceRequestCutoff",
                30L
        ).setAndFireCallback(c -> bySourceCutoff = c);

        addResourceEventRule(new AlignWithCustomerStateEventRule(this));
        addResourceEventRule(new UpdateChildServiceAgreementStateEventRule(this));
    }

    @Override
    public List<Class<? extends AbstractResource>> getSourceTypes() {
        return Arrays.asList(Customer.class, ExternalResource.class);
    }

    private void verifyResource(ServiceAgreement model) {
        // End date is after start date
        if (model.getEndDate() != null && model.getStartDate() != null && model.getEndDate().isBefore(model.getStartDate()))
            throw new InvalidUpdateException("End date before start date");
    }

    @Override
    public ServiceAgreement getResourceUpdateInstance(ServiceAgreement model, Map<String, String> properties, Version v) {
        // An end date before the start date raises InvalidUpdateException; equal dates or a
        // missing date pass.
        verifyResource(model);
        return new ServiceAgreementImpl(model, properties, v);
    }

    private boolean include(ServiceAgreement r, Long cutoff) {
        LocalDate end = r.getEndDate();
        if (end == null || cutoff == null) {
            return true; // No active cutoff in effect
        }else{
            // An agreement is kept only when its end date lies strictly after today minus the
            // cutoff. With a cutoff of 30, one that ended 29 days ago is kept, while one that
            // ended exactly 30 days ago is left out. Open-ended agreements are always kept.
            final LocalDate cut = LocalDate.now().minusDays(cutoff);
            return cut.isBefore(end);
        }
    }
    
    @Override
    public boolean includeInInitialRequest(ServiceAgreement r) {
        return include(r, initialCutoff);
    }
    
    @Override
    public boolean includeInBySourceRequest(ServiceAgreement r) {
        return include(r, bySourceCutoff);
    }
    
}
