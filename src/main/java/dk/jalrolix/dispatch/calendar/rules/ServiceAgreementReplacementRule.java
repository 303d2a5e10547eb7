/*
 * Copies the work planned under an original service agreement onto the agreement that replaces it,
 * whenever an agreement update sets or changes its replacement reference. handleServiceAgreement
 * first checks the reference: there must be exactly one, the original must exist, and both
 * agreements must have the same family type. For a parent agreement it copies eligible child
 * agreements; otherwise it copies rota visits and then service visits. Each copy carries a
 * reference back to the item it replaces, and later runs use these references to skip items
 * already copied. Finally the original is marked PLANNED, and it is also ended when it had no end
 * date.
 */
package dk.jalrolix.dispatch.calendar.rules;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementChangeReportUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.admin.ServiceAgreementReplacementUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementService;
import dk.jalrolix.dispatch.calendar.RouteCalendar;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFactory;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.ServiceVisitService;
import dk.jalrolix.dispatch.calendar.VisitCancelledState;
import dk.jalrolix.dispatch.calendar.VisitLifeCycleState;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.feature.FeatureConfigurationMonitor;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.ResourceEventHandler;
import dk.jalrolix.dispatch.resource.ResourceFamilyUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.resource.ResourceUpdate;
import dk.jalrolix.dispatch.resource.rule.AbstractResourceEventRule;
import dk.jalrolix.dispatch.resource.rule.DefaultResourceEventRuleHandler;
import dk.jalrolix.dispatch.resource.rule.ResourceEventRuleHandler;
import dk.jalrolix.dispatch.rota.Rota;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TentativeFilter;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.jalrolix.dispatch.version.VersionUpdateEvent;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ServiceAgreementReplacementRule extends AbstractResourceEventRule {

    protected final Logger log = Logger.getLogger(getClass().getName());

    /**
     * Ignores the event source and passes only the event to handleServiceAgreement;
     * getResourceHandlers registers it for ServiceAgreement updates only.
     */
    private final ResourceEventHandler<ServiceAgreement> serviceAgreementhandler = (source, event) -> handleServiceAgreement(event);

    /**
     * Reads and writes the same replacement reference property on agreements, rota visits and
     * service visits, so all three can be matched back to what they replace.
     */
    private ResourceReferenceUtil referenceUtil;

    private ServiceAgreementFamilyUtil serviceAgreementFamilyUtil;

    private Rota rota;

    private ServiceAgreementService serviceAgreementService;

    private ServiceVisitService serviceVisitService;

    private FeatureConfigurationMonitor featureMonitor;

    private ServiceAgreementChangeReportUtil changeReportUtil;

    public ServiceAgreementReplacementRule(RouteCalendar calendar, Rota rota, ServiceAgreementService serviceAgreementService, PropertyService propertyService) {
        this.rota = rota;
        // The route calendar supplies the service visits, so all service visit reads and writes go
        // through it.
        this.serviceVisitService = calendar;
        this.serviceAgreementService = serviceAgreementService;
        this.referenceUtil = new ResourceReferenceUtil(ServiceAgreementReplacementUtil.PROPERTY_REPLACEMENT_ID);
        this.serviceAgreementFamilyUtil = new ServiceAgreementFamilyUtil(serviceAgreementService);
        this.featureMonitor = ServiceAgreementReplacementUtil.getFeatureConfigurationMonitor(propertyService);
        this.changeReportUtil = new ServiceAgreementChangeReportUtil(propertyService);
    }

    @Override
    public Collection<ResourceEventRuleHandler<? extends AbstractResource>> getResourceHandlers() {
        return List.of(new DefaultResourceEventRuleHandler<>(ServiceAgreement.class, serviceAgreementhandler));
    }

    public void handleServiceAgreement(VersionUpdateEvent<ServiceAgreement> e) {
        if (!featureMonitor.isEnabled()) {
            return;
        }
        ServiceAgreement replacement = e.getUpdated();
        // An update that keeps the same reference as the previous version returns here, so saving
        // a replacement again does not repeat the copying.
        if (!referenceUtil.hasReference(replacement) || !referenceUtil.referencesChanged(e.getPreviousVersion(), replacement)) {
            return;
        }
        Set<ResourceReference> replaces = referenceUtil.getResourceReferences(replacement);
        // Zero references, or several, are logged and ignored; the rest of the method assumes a
        // single original.
        if (replaces.size() != 1) {
            log.log(Level.WARNING, String.format("Illegal reference original=%s, replacement=%s", replacement.getProperty(referenceUtil.getReferencePropertyId()), replacement.getId()));
            return;
        }
        // The lookup result is null-filtered, so an original that cannot be found gives an empty
        // Optional rather than an exception.
        Optional<ServiceAgreement> opt = replaces.stream().map(rr -> serviceAgreementService.getResource(rr.getReferenceId())).filter(Objects::nonNull).findFirst();
        if (opt.isEmpty()) {
            log.log(Level.WARNING, String.format("could not find original=%s, replacement=%s", replacement.getProperty(referenceUtil.getReferencePropertyId()), replacement.getId()));
            return;
        }
        ServiceAgreement original = opt.get();
        if (ServiceAgreementFamilyUtil.getType(original) != ServiceAgreementFamilyUtil.getType(replacement)) {
            log.log(Level.WARNING, String.format("family types %s and %s differs orignal=%s, replacement=%s", ServiceAgreementFamilyUtil.getType(original), ServiceAgreementFamilyUtil.getType(replacement), original.getId(), replacement.getId()));
            return;
        }
        // Stays null for parent replacements and for originals that already have an end date; only
        // a non-null value makes the original be rewritten with an end date below.
        LocalDate endDate = null;
        if (ServiceAgreementFamilyUtil.isParent(replacement)) {
            replaceServiceAgreementChildren(original, replacement);
        } else {
            // Rota visits are copied before service visits because replaceServiceVisits looks up
            // the replacement rota visits to link its copies to them.
            replaceRotaVisits(original, replacement);
            LocalDate from = replacement.getStartDate();
            // Service visits before today are never copied. For example, a replacement that
            // started two months ago only gets visits from today onward, while one starting next
            // week gets visits from its start date.
            if (from.isBefore(LocalDate.now())) {
                from = LocalDate.now();
            }
            replaceServiceVisits(original, replacement, from);
            if (original.getEndDate() == null) {
                // The ending date comes from the original's order status and may itself be null,
                // in which case only the status property is set.
                endDate = ServiceAgreementOrderStatus.getEndingDate(original);
            }
        }
        // The same map serves twice: it is added to the event as a property update, and it is
        // passed as the property map when the ended original is rebuilt.
        Map<String,String> propertyUpdate = new TreeMap<>();
        changeReportUtil.setChangeReport(original, replacement, propertyUpdate);
        propertyUpdate.put("orderProcessStatus", "PLANNED");
        e.addPropertyUpdate(propertyUpdate);
        try {
            // The modifier for the original is tied to the replacement's version, so the change to
            // the original is recorded under that same version.
            VersionModifier vm = serviceAgreementService.getVersionModifierFactory().getVersionModifier(original, replacement.getVersion());
            if (endDate != null) {
                // end the original together with the property update
                ServiceAgreement originalEnded = ServiceAgreementFactory.createServiceAgreement(original.getId(), original.getStartDate(), endDate, original.getCustomer(), original.getDescription(), original.getVisitFrequency(), original.getVisitHours(), original.getDuration(), original.getRequiredEmployees(), original.getGeoLocations(), propertyUpdate, original.getRelations(), original.getVersion());
                serviceAgreementService.setResource(originalEnded, vm);
            } else {
                serviceAgreementService.setResourceProperty(original.getId(), "orderProcessStatus", "PLANNED", vm);
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, "Could not set order status to planned for serviceagreement id=" + original.getId(), ex);
        }
    }

    /**
     * A child of the original is copied only if no child of the replacement already references it,
     * it is active, and its end or ending date is exactly the day before the replacement starts.
     * For example, a child ending on day D is copied to a replacement that starts on D+1, but not
     * to one that starts on D+2.
     */
    private void replaceServiceAgreementChildren(ServiceAgreement original, ServiceAgreement replacement) {
        // filter on replacement already done
        List<ServiceAgreement> existingReplacements = serviceAgreementFamilyUtil.getChildren(replacement);
        Set<String> alreadyReplaced = existingReplacements.stream()
                .map(referenceUtil::getResourceReferences)
                .flatMap(Collection::stream)
                .map(ResourceReference::getReferenceId)
                .collect(Collectors.toSet());

        List<ServiceAgreement> children = serviceAgreementFamilyUtil.getChildren(original)
                .stream()
                .filter(c -> !alreadyReplaced.contains(c.getId())) // prune already replaced
                .filter(sa -> sa.isActive())
                .filter(sa -> ServiceAgreementOrderStatus.getEndOrEndingDate(sa) != null)
                .filter(sa -> ServiceAgreementOrderStatus.getEndOrEndingDate(sa).plusDays(1).equals(replacement.getStartDate()))
                .collect(Collectors.toList());

        List<ResourceUpdate<ServiceAgreement>> updates = children.stream().map(child -> {
            // A child whose description equals the original's takes the replacement's description;
            // a child with its own description keeps it.
            String description = Objects.equals(child.getDescription(), original.getDescription()) ? replacement.getDescription() : child.getDescription();
            return ServiceAgreementFactory.copyServiceAgreementChild(child, replacement, description, true);
        }).map(copy -> ResourceUpdate.getResourceUpdate(copy, serviceAgreementService.getVersionModifierFactory().getVersionModifier(copy, replacement.getVersion())))
                .collect(Collectors.toList());
        // All copied children are written in one call, each with a modifier tied to the
        // replacement's version.
        serviceAgreementService.setResources(updates);
        log.log(Level.INFO, String.format("Copied child ServiceAgreements to replacement, original=%s, replacement=%s, children=[%s]",
                original.getId(), replacement.getId(), ResourceUtil.getIds(children)));
    }

    private void replaceRotaVisits(ServiceAgreement original, ServiceAgreement replacement) {
        // filter on replacement already done
        List<RotaVisit> existingReplacements = ResourceUtil.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, replacement.getId()));
        Set<String> alreadyReplaced = existingReplacements.stream()
                .map(referenceUtil::getResourceReferences)
                .flatMap(Collection::stream)
                .map(ResourceReference::getReferenceId)
                .collect(Collectors.toSet());
        // fetch old visits and recreate them if they are not already replaced
        boolean useSameParent = ResourceGroupUtil.sameGroups(original, replacement);
        // Deleted rota visits of the original are pruned, so they are not recreated on the
        // replacement.
        List<RotaVisit> visits = ResourceUtil.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, original.getId()));
        List<ResourceUpdate<RotaVisit>> updates = new LinkedList<>();
        for (RotaVisit rv : visits) {
            // Parent rota visits are never copied directly. A parent is reused when the groups
            // match, or recreated for the replacement group while its children are copied.
            if (RotaVisitFamilyUtil.isParent(rv) || alreadyReplaced.contains(rv.getId())) {
                continue;
            }
            // The shared updates list also holds replacement parents created for earlier siblings,
            // and replaceRotaVisit searches it so that siblings end up under one new parent.
            replaceRotaVisit(rv, replacement, useSameParent, updates);
        }
        // All rota visit copies and new parents are written in one batch.
        rota.setResources(updates);
        log.log(Level.INFO, String.format("Copied rotavisits to replacement, original=%s, replacement=%s, visits=[%s]",
                original.getId(), replacement.getId(), ResourceUtil.getUpdatedIds(updates)));
    }

    /**
     * The copy references rv's id. A child copy joins its original parent when the two agreements
     * have the same groups. When the groups differ, it joins a replacement parent found among
     * pending or stored rota visits, or newly created from the original parent. The result is
     * appended to the replacements list.
     */
    private void replaceRotaVisit(RotaVisit rv, ServiceAgreement replacement, boolean useSameParent, List<ResourceUpdate<RotaVisit>> replacements) {
        Map<String, String> prop = new TreeMap<>();
        setReplacementReference(replacement, rv.getId(), prop);
        RotaVisit copy = RotaVisitFactory.copyRotaVisit(rv, replacement, prop);

        if (RotaVisitFamilyUtil.isChild(rv)) {
            String parentId = RotaVisitFamilyUtil.getParentId(rv);
            if (!useSameParent) { // create parent on replacement group
                String replacementParentId = searchForExsistingReplacementParent(rv, replacement, replacements);
                // When no replacement parent exists yet, one is built from the original parent. It
                // references the original parent id together with the replacement's group, which
                // lets later siblings find it through searchForExsistingReplacementParent.
                if (replacementParentId == null) {
                    RotaVisit parent = rota.getResource(parentId);
                    // If the original parent no longer exists, no parent is created and the child
                    // copy keeps the original parentId.
                    if (parent != null) {
                        Map<String, String> propertyMap = new TreeMap<>();
                        setReplacementReference(replacement, parentId, propertyMap);
                        RotaVisit replacementParent = RotaVisitFamilyUtil.createParent(parent, propertyMap);
                        replacements.add(ResourceUpdate.getResourceUpdate(replacementParent, rota.getVersionModifierFactory().getVersionModifier(replacementParent, replacement.getVersion())));
                        replacementParentId = replacementParent.getId();
                    }
                }
                if (replacementParentId != null) {
                    parentId = replacementParentId;
                }
            }
            replacements.add(RotaVisitFamilyUtil.joinFamily(copy, parentId, v -> rota.getVersionModifierFactory().getVersionModifier(v, replacement.getVersion())));
        } else {
            replacements.add(ResourceUpdate.getResourceUpdate(copy, rota.getVersionModifierFactory().getVersionModifier(copy, replacement.getVersion())));
        }
    }

    /**
     * The reference value encodes the replaced id together with the replacement's rgroup property;
     * isParentReplacement compares that group when matching parents. Any existing value under the
     * reference key in propertyMap is overwritten.
     */
    private void setReplacementReference(ServiceAgreement replacement, String parentId, Map<String, String> propertyMap) {
        Map<String, String> replacementMap = new TreeMap<>();
        replacementMap.put("rgroup", replacement.getProperty("rgroup"));
        propertyMap.put(referenceUtil.getReferencePropertyId(), ResourceReferenceUtil.encodeResourceReference(new ResourceReference(parentId, replacementMap)));
    }

    /**
     * Updates pending in this run are searched before the customer's stored, non-deleted rota
     * visits, so a parent created earlier in the same batch is found before it is saved.
     */
    private String searchForExsistingReplacementParent(RotaVisit rv, ServiceAgreement replacement, List<ResourceUpdate<RotaVisit>> replacements) {
        String parentId = RotaVisitFamilyUtil.getParentId(rv);

        // check planned
        Optional<String> parent = replacements.stream().map(ResourceUpdate::getResource).filter(rotaReplacement -> isParentReplacement(parentId, rotaReplacement, replacement)).map(AbstractResource::getId).findFirst();
        if (parent.isPresent()) {
            return parent.get();
        }
        // check persisted
        List<RotaVisit> visits = ResourceUtil.pruneDeleted(rota.getResourcesBySource(Customer.class, rv.getCustomerId()));
        return visits.stream().filter(rotaReplacement -> isParentReplacement(parentId, rotaReplacement, replacement)).map(AbstractResource::getId).findFirst().orElse(null);
    }

    /**
     * True only for a parent that references parentId through at least one reference whose rgroup
     * decodes to the replacement's group ids. As a result, one original parent can have a separate
     * replacement parent for each group.
     */
    private boolean isParentReplacement(String parentId, AbstractResource parentReplacement, ServiceAgreement replacement) {
        if (RotaVisitFamilyUtil.isParent(parentReplacement) && referenceUtil.hasReferences(parentReplacement, parentId)) {
            return referenceUtil.getResourceReferences(parentReplacement).stream().filter(rr -> rr.getReferenceId().equals(parentId)).map(rr -> rr.getProperty("rgroup")).filter(Objects::nonNull).anyMatch(toResourceGroup -> ResourceGroupUtil.decodeGroupIds(toResourceGroup).equals(ResourceGroupUtil.getGroupIds(replacement)));
        }
        return false;
    }

    /**
     * The from date bounds both the existing replacements and the original visits that are read,
     * so visits before it are neither checked nor copied.
     */
    public void replaceServiceVisits(ServiceAgreement original, ServiceAgreement replacement, LocalDate from) {
        // filter on replacement already done
        List<ServiceVisit> existingReplacements = serviceVisitService.getResourcesBySource(ServiceAgreement.class, replacement.getId(), from, null, TentativeFilter.include);
        Set<String> alreadyReplaced = existingReplacements.stream()
                .map(rv -> referenceUtil.getResourceReferences(rv))
                .flatMap(Collection::stream)
                .map(ResourceReference::getReferenceId)
                .collect(Collectors.toSet());

        // filter on replacement already done
        List<RotaVisit> existingRotaVisitReplacements = ResourceUtil.pruneDeleted(rota.getResourcesBySource(ServiceAgreement.class, replacement.getId()));
        // map replacements by their origin/original id
        Map<String, RotaVisit> rotaVisitsReplaced = ServiceAgreementReplacementUtil.getReplacementMap(referenceUtil, existingRotaVisitReplacements);

        // fetch  old visits and recreate them if they are not already replaced
        boolean useSameParent = ResourceGroupUtil.sameGroups(original, replacement);
        // Each copy is linked to the replacement rota visit whose reference matches the service
        // visit's origin id, taken from the map built from the replacement's rota visits above.
        List<ServiceVisit> visits = ResourceUtil.pruneDeleted(serviceVisitService.getResourcesBySource(ServiceAgreement.class, original.getId(), from, null, TentativeFilter.include));
        List<ResourceUpdate<ServiceVisit>> updates = new LinkedList<>();
        for (ServiceVisit sv : visits) {
            // As with rota visits, parents are skipped here and handled through their children;
            // visits already referenced by a replacement visit are not copied again.
            if (ServiceVisitFamilyUtil.isParent(sv) || alreadyReplaced.contains(sv.getId())) {
                continue;
            }
            // A visit with no origin id, or whose origin rota visit has no replacement, is copied
            // with an empty Optional and so without a rota visit link.
            replaceServiceVisit(sv, replacement, Optional.ofNullable(sv.getOriginId()).map(rotaVisitsReplaced::get), useSameParent, updates);
        }

        // All service visit copies and new parents are written in one batch.
        serviceVisitService.setResources(updates);
        log.log(Level.INFO, String.format("Copied servicevisits to replacement, original=%s, replacement=%s, visits=[%s]",
                original.getId(), replacement.getId(), ResourceUtil.getUpdatedIds(updates)));

    }

    private void replaceServiceVisit(ServiceVisit sv, ServiceAgreement replacement, Optional<RotaVisit> rotaVisitReplacement, boolean useSameParent, List<ResourceUpdate<ServiceVisit>> replacements) {
        Map<String, String> prop = new TreeMap<>();
        // If the replacement is suspended at the visit's date and start time, a visit that is not
        // completed is copied as Cancelled with cancelledState Suspended, and a completed visit
        // keeps its state. If it is not suspended, a visit that was cancelled as suspended is
        // copied as Accepted.
        if (serviceAgreementFamilyUtil.isSuspendedOn(replacement, sv.getDate(), sv.when().getFrom())) {
            // check if suspension applies
            if (!VisitLifeCycleState.isCompleted(sv)) {
                VisitLifeCycleState.setState(prop, VisitLifeCycleState.Cancelled);
                prop.put("cancelledState", VisitCancelledState.Suspended.name());
            }
        } else {
            // unsuspend
            if (VisitCancelledState.isSuspended(sv)) {
                VisitLifeCycleState.setState(prop, VisitLifeCycleState.Accepted);
                prop.put("cancelledState", null);
            }
        }
        setReplacementReference(replacement, sv.getId(), prop);
        ServiceVisit copy = ServiceVisitFactory.copyServiceVisit(sv, replacement, rotaVisitReplacement.orElse(null), prop);
        if (ServiceVisitFamilyUtil.isChild(sv)) {
            String parentId = ServiceVisitFamilyUtil.getParentId(sv);
            if (!useSameParent) { // create parent on replacement group
                // Replacement parents already queued in this run are found first, so children that
                // share an original parent also share one new parent.
                String replacementParentId = searchForExsistingReplacementParent(sv, replacement, replacements);

                if (replacementParentId == null) {
                    ServiceVisit parent = serviceVisitService.getResource(parentId);
                    if (parent != null) {
                        // A random id is the default; a parent that came from the rota may instead
                        // reuse the id derived from the replacement rota parent.
                        String id = UUID.randomUUID().toString();
                        // For a Rota-origin parent, reusing the composed rota-derived id keeps the
                        // calendar parent consistent with the id the replacement rota parent would
                        // produce for that date.
                        if (parent.getOrigin() == ServiceVisit.Origin.Rota) {
                            // keep id consistent with replaced visit
                            id = Optional.ofNullable(getParentIdFromRotaVisit(rotaVisitReplacement, parent)).orElse(id);
                        }

                        Map<String, String> propertyMap = new TreeMap<>();
                        setReplacementReference(replacement, parentId, propertyMap);
                        ServiceVisit replacementParent = ServiceVisitFamilyUtil.createParent(id, parent, propertyMap);
                        replacements.add(ResourceUpdate.getResourceUpdate(replacementParent, serviceVisitService.getVersionModifierFactory().getVersionModifier(replacementParent, replacement.getVersion())));
                        replacementParentId = replacementParent.getId();
                    }
                }

                if (replacementParentId != null) {
                    parentId = replacementParentId;
                }
            }
            replacements.add(ServiceVisitFamilyUtil.joinFamily(copy, parentId, v -> serviceVisitService.getVersionModifierFactory().getVersionModifier(v, replacement.getVersion())));
        } else {
            replacements.add(ResourceUpdate.getResourceUpdate(copy, serviceVisitService.getVersionModifierFactory().getVersionModifier(copy, replacement.getVersion())));
        }
    }

    /**
     * Returns null unless the linked replacement rota visit is a child whose rota parent exists
     * and references the service-visit parent's origin id. It also returns null when the composed
     * id for that parent and date is already used by a visit whose current owner is not Rota.
     */
    private String getParentIdFromRotaVisit(Optional<RotaVisit> rotaVisitReplacement, ServiceVisit parent) {
        // The date is read from the parent's own id, so the composed id uses the same date as the
        // original parent.
        LocalDate originParentDate = ServiceVisit.getRotaDate(parent.getId());
        return rotaVisitReplacement
                .filter(ResourceFamilyUtil::isChild)
                .map(ResourceFamilyUtil::getParentId)
                .filter(rotaParentId -> Optional.ofNullable(rota.getResource(rotaParentId))
                        .filter(rv -> referenceUtil.hasReferences(rv, parent.getOriginId()))
                        .isPresent())
                .map(rotaParentId -> ServiceVisit.getComposedId(rotaParentId, originParentDate))
                .filter(rotaReplacementParentId -> {
                    ServiceVisit p = serviceVisitService.getResource(rotaReplacementParentId);
                    // A composed id that does not exist yet is accepted, which lets the new parent
                    // take it.
                    return p == null || p.getCurrentOwner() == ServiceVisit.Origin.Rota;
                })
                .orElse(null);
    }

    /**
     * Stored candidates are limited to the same customer and the visit's own date, and only visits
     * currently owned by the calendar count as existing replacement parents.
     */
    private String searchForExsistingReplacementParent(ServiceVisit sv, ServiceAgreement replacement, List<ResourceUpdate<ServiceVisit>> replacements) {
        String parentId = ServiceVisitFamilyUtil.getParentId(sv);

        // check planned
        Optional<String> parent = replacements.stream().map(ResourceUpdate::getResource).filter(visitReplacement -> isParentReplacement(parentId, visitReplacement, replacement)).map(AbstractResource::getId).findFirst();
        if (parent.isPresent()) {
            return parent.get();
        }

        // check persisted
        List<ServiceVisit> visits = ResourceUtil.pruneDeleted(serviceVisitService.getResourcesBySource(Customer.class, sv.getCustomerId(), sv.getDate(), sv.getDate()));
        return visits.stream()
                .filter(p -> p.getCurrentOwner() == ServiceVisit.Origin.Calendar)
                .filter(p -> isParentReplacement(parentId, p, replacement))
                .map(AbstractResource::getId)
                .findFirst()
                .orElse(null);
    }


}
