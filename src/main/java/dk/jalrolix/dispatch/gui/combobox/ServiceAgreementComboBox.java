/*
 * Shows one customer's service agreements, with labels built from description, support relation,
 * visit frequency, default hours and duration. Items are added only by fetchResources, which
 * queries by customer id, so the box stays empty until setCustomer receives a non-null id.
 * acceptResource ANDs every added filter, activity on today's date and the base checks.
 * compareResources orders by the first time slot of the first day in the visit hours, then by
 * label text.
 */
package dk.jalrolix.dispatch.gui.combobox;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFamilyUtil;
import dk.jalrolix.dispatch.admin.ServiceRelation;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.admin.attributes.ServiceAgreementDescription;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.tabs.ResourceAcceptFilter;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.When;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A combo box that displays and contains ServiceAgreements
 *
 */
public class ServiceAgreementComboBox
        extends
        ResourceComboBox<ServiceAgreement> {

    private ServiceManager serviceManager;
    private String customerId;
    /**
     * Filters are ANDed in acceptResource; the list starts with noParents, so parent agreements
     * are always rejected.
     */
    private List<ResourceAcceptFilter<ServiceAgreement>> filters = new LinkedList<>();
    private ResourceAcceptFilter<ServiceAgreement> noParents = sa -> !ServiceAgreementFamilyUtil
            .isParent(sa);

    public ServiceAgreementComboBox(ServiceManager sm, boolean addHandler) {
        super(sm, new ServiceAgreementDescription(),
                sm.getServiceAgreementService(), addHandler);
        serviceManager = sm;
        addResourceFilter(noParents);
    }

    public void addResourceFilter(
            ResourceAcceptFilter<ServiceAgreement> filter) {
        // Only appends to the list; unlike setCustomer, it does not refetch.
        filters.add(filter);

    }

    public void setCustomer(String customerId) {
        this.customerId = customerId;
        // Refetches so the list holds only the new customer's agreements.
        fetchResources();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean acceptResource(ServiceAgreement r) {
        // The date is read on each call, so an agreement that stops being active today is rejected
        // from the next check on.
        return filters.stream().allMatch(f-> f.accept(r)) 
                && r.isActiveOn(LocalDate.now())
                && super.acceptResource(r);
    }

    @Override
    public String getResourceAsString(ServiceAgreement sa) {
        String twinvisit = "";
        // The first relation carrying either property decides the tag; within one relation
        // RequiresSupportFrom wins over Supporting.
        for (ServiceRelation sr : sa.getRelations()) {
            if (sr.getProperty(
                    ServiceRelationType.RequiresSupportFrom) != null) {
                twinvisit = " (" + GuiConstants.requiresSupportFrom() + ")";
                break;
            } else if (sr.getProperty(
                    ServiceRelationType.Supporting) != null) {
                twinvisit = " (" + GuiConstants.supports() + ")";
                break;
            }
        }
        // Keeps at most 50 characters, so a 72-character description shows its first 50.
        String desc = sa.getDescription().substring(0,
                Math.min(sa.getDescription().length(), 50));
        When hours = sa.getVisitHours().getDefaultHours();
        // Shows "-" when no duration is defined.
        String s = sa.isDurationDefined()
                ? When.toDurationString(sa.getDuration())
                : "-";
        // twinvisit starts with a space, so a tagged label reads "desc  (tag): freq hours (dur)"
        // and an untagged one "desc : freq hours (dur)".
        String d = String.format("%s %s: %s %s (%s)", desc, twinvisit,
                LocaleTerms.getVisitFrequencyName(sa.getVisitFrequency()),
                hours.toString(), s);
        return d;
    }
    
    @Override
    protected int compareResources(ServiceAgreement sa1, ServiceAgreement sa2) {
        // A null agreement sorts after a non-null one; two nulls also give 1.
        if (sa1 == null) {
            return 1;
        }
        
        if (sa2 == null) {
            return -1;
        }
        
        int c = compareHours(sa1.getVisitHours(), sa2.getVisitHours());
        
        if (c != 0) {
            return c;
        }
        
        // Equal start times fall back to comparing the full label text, which begins with the
        // description.
        return getResourceAsString(sa1).compareTo(getResourceAsString(sa2));       
    }
    
    /**
     * Orders by the first time slot of the first day; hours without any slot
     * are sorted last.
     */
    @SuppressWarnings("unchecked")
    protected int compareHours(Hours h1, Hours h2) {
        // Equal hours, including both null, give 0 before any slot is read.
        if (Objects.equals(h1, h2)) {
            return 0;
        }
        
        // Hours with no days, or no slots on the first day, sort last; since h1 is checked first,
        // two such values that are not equal give 1.
        if (h1.getDays().isEmpty() || h1.getHours(h1.getDays().get(0)).isEmpty()) {
            return 1;
        }
        
        if (h2.getDays().isEmpty() || h2.getHours(h2.getDays().get(0)).isEmpty()) {
            return -1;
        }
        
        When hours1 = h1.getHours(h1.getDays().get(0)).get(0);
        When hours2 = h2.getHours(h2.getDays().get(0)).get(0);
        
        // Only the first slot of each first day is compared; if neither is before the other the
        // result is 0.
        if (hours1.before(hours2)) {
            return -1;
        }

        if (hours2.before(hours1)) {
            return 1;
        }

        return 0;
    }

    @Override
    protected void fetchResources() {
        // Clearing first stops a customer change from mixing old and new agreements; a null
        // customerId leaves the box empty.
        removeAllItems();
        if (customerId != null) {
            for (ServiceAgreement sa : serviceManager.getServiceAgreementService()
                    .getResourcesBySource(Customer.class, customerId)) {
                addItem(sa);
            }
        }
    }

}
