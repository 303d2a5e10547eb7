/*
 * Builds and runs the service agreement store and its admin console commands. activate reads the
 * property, customer, geo and database services set by the bind methods, so those must be bound
 * first. It wraps a SQL-backed ServiceAgreementDatabase in a ServiceAgreementCache, activates the
 * database service and queues a preload, then hands the cache to the superclass. Event rules are
 * then wired to the customer and service agreement update streams. Two console commands either
 * reactivate inactive agreements last edited by the manager user or copy a distributed parent's
 * delegationType onto children that lack one; both run as dry run unless told otherwise.
 */
package dk.jalrolix.dispatch.admin.impl;

import dk.jalrolix.dispatch.admin.DelegationUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.admin.rules.CustomerFamilySynchronizer;
import dk.jalrolix.dispatch.admin.storage.ServiceAgreementCache;
import dk.jalrolix.dispatch.admin.storage.ServiceAgreementDatabase;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.customer.CustomerService;
import dk.jalrolix.dispatch.database.ResourceStorageCache;
import dk.jalrolix.dispatch.database.ResourceStorageCacheUtil;
import dk.jalrolix.dispatch.database.sql.SQLDatabase;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.location.GeoLocationService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventStream;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceFilter;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRule;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.au.perpos.core.database.DatabaseService;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

public class ServiceAgreementServiceOSGi extends ServiceAgreementServiceImpl implements CommandProvider, ServerModule {

    private GeoLocationService geoService;
    
    private PropertyService propertyService;
    
    private DatabaseService databaseService;
    
    private CustomerService customerService;
    
    /**
     * The cache over the SQL store; assigned in activate and then passed to the superclass as its
     * storage.
     */
    private ResourceStorageCache<ServiceAgreement> dbServiceAgreementCached;
    
    /**
     * Registered under familyParent after the superclass is activated; it selects the candidates
     * for the delegation-type patch.
     */
    private ResourceFilter.PropertyResourceFilter familyMemberParentFilter;
    
    @Override
    public void activate() {
        PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();
        ResourceStorageCacheUtil cacheUtil = new ResourceStorageCacheUtil(propertyUtils);
        SQLDatabase saConn = SQLDatabaseFactory.getConnection(ServiceAgreement.class, propertyService);
        ServiceAgreementDatabase dbServiceAgreement = new ServiceAgreementDatabase(saConn,customerService,geoService);
        // The cache gets the customer service's update stream alongside the database it wraps,
        // which needs customerService to be bound already.
        dbServiceAgreementCached = new ServiceAgreementCache(dbServiceAgreement, customerService.resourceUpdated(), propertyUtils);   
        // The size falls back to -1 when the property is unset; the expire-after-access time comes
        // from the admin.serviceagreement cache settings.
        dbServiceAgreementCached.setCacheSize(propertyUtils.getInt("dk.jalrolix.dispatch.admin.serviceagreementcachesize",-1),      
                cacheUtil.getExpireAfterAccessDuration("admin.serviceagreement"));
        // A separate cache keyed by ExternalResource source holds 1000 entries unless the property
        // overrides it.
        dbServiceAgreementCached.setCacheBySourceSize(ExternalResource.class, 
                propertyUtils.getInt("dk.jalrolix.dispatch.admin.serviceagreementbysourcecachesize",1000));
        // With filtered initial loading on, the resource-group cache also gets
        // includeInInitialRequest as a predicate; both branches read cachefilterwindow with
        // default 0.
        if (cacheUtil.isFilterInitialResourceLoadingEnabled("admin.serviceagreement")) {
            dbServiceAgreementCached.useResourceGroupCache(
                    propertyUtils.getInt("dk.jalrolix.dispatch.admin.serviceagreement.cachefilterwindow",0),
                    this::includeInInitialRequest);
        } else {
            dbServiceAgreementCached.useResourceGroupCache(
                    propertyUtils.getInt("dk.jalrolix.dispatch.admin.serviceagreement.cachefilterwindow",0));
        }       
        databaseService.activate(dbServiceAgreement, saConn);  
        // The same flag picks the preload, a filtered loadAllResources or an unfiltered
        // preLoadResources; either is handed to addPreloadTask as a lambda, not run inline.
        if (cacheUtil.isFilterInitialResourceLoadingEnabled("admin.serviceagreement")) {
            addPreloadTask(() -> dbServiceAgreementCached.loadAllResources(this::includeInInitialRequest,true));
        } else {
            addPreloadTask(() -> dbServiceAgreementCached.preLoadResources(true));  
        }
        // The database service is activated and the preload queued before the superclass takes the
        // cache; filter registration and event wiring follow.
        super.activate(dbServiceAgreementCached,propertyService);        
        
        this.familyMemberParentFilter = registerPropertyResourceFilter("familyParent");
        
        // Maps each resource type to its update stream so each rule handler can be attached by
        // type: Customer from the customer service, ServiceAgreement from this service.
        Map<Class<? extends AbstractResource>,ResourceEventStream<? extends AbstractResource>> streams = 
               Map.of( Customer.class, customerService.resourceUpdated(), 
                       ServiceAgreement.class, this.resourceUpdated());       
        
        // Every rule from getEventRules is wired to the same streams, and the family synchronizer
        // is added after them.
        getEventRules().forEach(er -> ResourceEventRule.setupHandler(er,streams));
        
        ResourceEventRule.setupHandler(new CustomerFamilySynchronizer(customerService,this), streams);
    }
    
    protected void bindDatabaseConnection(DatabaseService conn) {
        this.databaseService = conn; 
    }
    
    protected void bindGeoLocationService(GeoLocationService geoService) {
        this.geoService = geoService;
    }
    
    protected void bindCustomerService(CustomerService customerService) {
        this.customerService = customerService;
    }
    
    protected void bindPropertyService(PropertyService propertyService) {
        this.propertyService = propertyService;
    }
    
    @Override
    public String getHelp() {
        return "\n---Admin Service --"+
               "\n\tdoReactivateServiceAgreements"+
               "\n\tdoSetChildServiceAgreementDelegationType"+
               "\n";
    }
    
    /**
     * The first argument is the since-date and the second the mode; only the exact string false
     * runs for real, so true, a typo or a missing mode all mean dry run. Any exception, from
     * parsing or from the run itself, prints the usage line.
     */
    public void _doReactivateServiceAgreements(CommandInterpreter ci) throws Exception {
        try {
            LocalDate from = DateFormatter.parseDateOnly(ci.nextArgument());
            String mode = ci.nextArgument();
            boolean isDryRun = !"false".equals(mode);
            doReactivate(from, isDryRun);
        } catch (Exception ex) {            
            System.out.println("Usage: doReactivateServiceAgreements <since-date yyyy-mm-dd> <dryrun true/false>");
        }
    }
    
    /**
     * Keeps agreements matched by the DateResourceFilter for the date that are neither deleted nor
     * active and whose current version was edited by the manager user; each is reactivated through
     * this service.
     */
    private void doReactivate(LocalDate from, boolean isDryRun) {
        super.getResourcesAsStream(new ResourceFilter.DateResourceFilter(TimeUtility.asDate(from)))
                .filter(sa -> !sa.getVersion().isDeleted())
                .filter(sa -> !sa.isActive())
                .filter(sa -> sa.getVersion().getEditorId().equals(Version.Users.manager.name()))
                .forEach(sa -> reactivateServiceAgreement(this,sa,isDryRun));
    }
    
    /**
     * The console-user version modifier is built even in dry run, which then only logs. Otherwise
     * state is set to the active value. Exceptions are caught per agreement, so one failure does
     * not stop the rest of the stream.
     */
    private void reactivateServiceAgreement(ServiceAgreementService serviceAgreementService, ServiceAgreement sa, boolean isDryRun) {
        try {
            VersionModifier vm = serviceAgreementService.getVersionModifierFactory().
                                    getVersionModifier(sa, Version.Users.console);	
            if (isDryRun) {
                log.info("Dryrun: Reactivated serviceagreement, id=" + sa.getId());
            } else {
                serviceAgreementService.setResourceProperty(sa.getId(), "state", 
                                                            ActiveResourceUtil.getActivePropertyValue(true), vm);	
                log.info("Reactivated serviceagreement, id=" + sa.getId());
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, "could not inactivate serviceagreement, id=" + sa.getId(), ex);
        }
    }
    
    /**
     * Takes from-date, to-date and mode; as with reactivation, only the literal false turns off
     * dry run, and any failure prints usage.
     */
    public void _doSetChildServiceAgreementDelegationType(CommandInterpreter ci) throws Exception {
       try {
           LocalDate from = DateFormatter.parseDateOnly(ci.nextArgument());
           LocalDate to = DateFormatter.parseDateOnly(ci.nextArgument());
           String mode = ci.nextArgument();
           boolean isDryRun = !"false".equals(mode);           
           doSetChildServiceAgreementDelegationType(from, to, isDryRun);
        } catch (Exception ex) {            
                System.out.println("Usage: doSetChildServiceAgreementDelegationType <from-date yyyy-mm-dd> <to-date yyyy-mm-dd> <dryrun true/false>");
        }
    }
    
      /**
       * Patch for added ServiceAgreement's which should have delegation type
       */
      public void doSetChildServiceAgreementDelegationType(LocalDate from, LocalDate to, boolean isDryRun) {      
          log.log(Level.INFO, "doSetChildServiceAgreementDelegationType, from=" + from + ", to=" + to + ", dryRun=" + isDryRun);
          ServiceAgreementFamilyUtil util = new ServiceAgreementFamilyUtil(this);
          // Candidates are matched by the familyParent filter, are children, have no delegation
          // type, and have a parent that is distributed; a missing parent maps to false and drops
          // out.
          super.getResourcesAsStream(familyMemberParentFilter)
               .filter(ResourceFamilyUtil::isChild)
               .filter(sa -> DelegationUtil.getDelegationType(sa) == null)
               .filter(sa -> Optional.ofNullable(util.getParent(sa)).map(DelegationUtil::isDistributed).orElse(false))
           .filter(sa -> {
                // The creation date is the modified time of the first history entry and must fall
                // in from..to inclusive, so with from equal to to, an agreement created that day
                // is kept. Agreements without history are kept whatever their date.
                List<ServiceAgreement> history = super.getResourceHistory(sa.getId());
                if (history == null || history.isEmpty()) return true;
                LocalDate created = TimeUtility.asLocalDate(history.get(0).getVersion().getModified());
                return !created.isBefore(from) && !created.isAfter(to);
            })
            .forEach(sa -> {
                // The parent is looked up again; the filter above found it non-null. Its
                // delegationType is copied, and the log line is written in dry run too.
                ServiceAgreement parent = util.getParent(sa);
                String type = parent.getProperty("delegationType");
                if (!isDryRun) {
                    super.setResourceProperty(sa.getId(), "delegationType", type, 
                                              super.getVersionModifierFactory().getVersionModifier(sa, Version.Users.console));
                }                        
                log.info("doSetChildServiceAgreementDelegationType, id=" + sa.getId() + ", type=" + type + ", dryRun=" + isDryRun);
            });
            // The closing log repeats the opening parameters to mark the end of the run.
            log.log(Level.INFO, "doSetChildServiceAgreementDelegationType, from=" + from + ", to=" + to + ", dryRun=" + isDryRun); 
      }

}
