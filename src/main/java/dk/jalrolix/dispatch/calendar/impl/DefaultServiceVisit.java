/*
 * Holds one immutable service visit: customer, route, agreement and time with date, plus id,
 * properties and version from the resource base class. The constructor settles origin and origin
 * id once, from the owner and the form of the id. The getters derive type, description, geo
 * location and source ids from these fields. DefaultRepeatedVisit extends it to produce dated
 * visits from a repeating series.
 */
package dk.jalrolix.dispatch.calendar.impl;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.location.AnywhereGeoLocation;
import dk.jalrolix.dispatch.location.GeoLocation;
import dk.jalrolix.dispatch.location.UnknownGeoLocation;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class DefaultServiceVisit 
    extends AbstractAbstractResource
    implements ServiceVisit {

    protected final Customer customer;

    protected final WhenDate when;

    protected final String route;

    /**
     * May be null, which makes the visit ad hoc unless it is a parent.
     */
    protected final ServiceAgreement serviceAgreement;

    /**
     * Read from the agreement at construction; null when there is no agreement.
     */
    protected final String serviceAgreementId;

    protected final ServiceVisit.Origin origin;

    protected final String originId;

    /**
     * The owner as passed in, which may differ from the origin derived from the id.
     */
    protected final ServiceVisit.Origin currentOwner;

    public DefaultServiceVisit(ServiceVisit.Origin currentOwner, String id, Customer customer, ServiceAgreement serviceAgreement,
            String route, WhenDate when, Map<String, String> properties, Version version) {
        super(id, properties, version);
        this.customer = customer;
        this.route = route;
        this.when = when;
        this.serviceAgreement = serviceAgreement;
        this.serviceAgreementId = serviceAgreement != null ? serviceAgreement.getId() : null;
        this.currentOwner = currentOwner;
        // External ownership wins over the form of the id. Otherwise an id matching rotaIdPattern
        // marks a rota visit, with group 1 as its rota id, and any other id marks a calendar
        // visit.
        Matcher m = rotaIdPattern.matcher(id);
        if (currentOwner == ServiceVisit.Origin.External) {
            this.origin = ServiceVisit.Origin.External;
            this.originId = null;
        } else if (m.matches()) {
            this.origin = ServiceVisit.Origin.Rota;
            this.originId = m.group(1);
        } else {
            this.origin = ServiceVisit.Origin.Calendar;
            this.originId = null;
        }
    }

    @Override
    public ServiceVisit.Type getType() {
        // Ad hoc means no agreement and not a parent, so a parent without an agreement still
        // counts as planned.
        return serviceAgreementId == null && !ServiceVisitFamilyUtil.isParent(this) ? ServiceVisit.Type.AdHoc : ServiceVisit.Type.Planned;
    }

    @Override
    public ServiceVisit.Origin getOrigin() {
        return origin;
    }

    @Override
    public String getOriginId() {
        // Calendar visits are their own origin. Rota visits report the parsed rota id, and
        // external ones report null.
        switch (origin) {
            case Calendar: return id;
            default: return originId;
        }
    }

    @Override
    public ServiceVisit.Origin getCurrentOwner() {
        return currentOwner;
    }

    @Override
    public boolean isAdHoc() {
        return getType() == ServiceVisit.Type.AdHoc;
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public GeoLocation getGeoLocation() {
        return getGeoLocation(this, customer, serviceAgreement, getDate());
    }

    public static GeoLocation getGeoLocation(AbstractResource rv, Customer customer, ServiceAgreement serviceAgreement, 
                                             LocalDate date) {
        // Precedence: online visits, then an agreement flagged anywhere, then the agreement's
        // location on the date, then the customer's, and otherwise an unknown location with an
        // empty id.
        GeoLocation gl;
        if (VisitMode.isOnline(rv)) {
            gl = new AnywhereGeoLocation();
        } else if (serviceAgreement != null && Boolean.parseBoolean(serviceAgreement.getProperty("anywhere"))){
            gl = new AnywhereGeoLocation();
        } else if (serviceAgreement != null && serviceAgreement.getGeoLocationOn(date) != null) {
            gl = serviceAgreement.getGeoLocationOn(date);
        } else if (customer != null && customer.getGeoLocationOn(date) != null) {
            gl = customer.getGeoLocationOn(date);
        } else {
            gl = new UnknownGeoLocation("");
        }
        return gl;        
    }

    @Override
    public String getGeoLocationId() {
        GeoLocation gl = getGeoLocation();
        return gl != null ? gl.getId() : null;
    }

    @Override
    public String getCustomerId() {
        return customer != null ? customer.getId() : null;
    }

    @Override
    public String getId() {
        return id;
    }
    @Override
    public WhenDate when() {
        return when;
    }

    @Override
    public String getProperty(String key) {
        // rgroup is always read from the customer, so the customer must be non-null for this key.
        if (key.equals("rgroup")) {
            return customer.getProperty(key);
        } else {
            return super.getProperty(key);
        }
    }

    @Override
    public boolean isTentative() {
        return version.isTentative();
    }

    @Override
    public boolean isWhenFixed() {
        return when.isFixed();
    }

    @Override
    public boolean isDeleted() {
        return version.isDeleted();        
    }

    @Override
    public boolean isResetToOrigin() {
        return false;
    }

    @Override
    public String getRouteId() {
        return route;
    }

    @Override
    public String getServiceAgreementId() {
        return serviceAgreementId;
    }

    @Override
    public ServiceAgreement getServiceAgreement() {
        return serviceAgreement;
    }

    @Override
    public String getDescription() {
        if (serviceAgreement != null) { // always override with service agreement (as nearly always)
            return serviceAgreement.getDescription();
        } else {
            // Without an agreement, the adhocDesc property comes first.
            String desc = getProperty("adhocDesc");
            if (desc != null) return desc;
            else if (ServiceVisitFamilyUtil.isParent(this)) {
                Set<ResourceReference> l = ServiceVisitFamilyUtil.getCandidateChildrenIds(this);
                int n = l != null ? l.size() : 0;
                // Parents show their candidate child count: 1 gives "1 ydelse" and 3 give "3
                // ydelser". A null set counts as 0.
                return n + (n == 1 ? " ydelse" : " ydelser");
            } else
                return "";
        }
    }

    @Override
    public String toString() {
        return id + "#" + version.getState() + 
            " (" + origin + "/" + currentOwner + "): " + when() + ": " + getDescription();
    }

    @Override
    public VisitFrequency getVisitFrequency() {
        // A frequency stored on the visit wins, and the agreement's frequency is the fallback. The
        // result is null when neither exists.
        VisitFrequency freq = RotaUtil.getFrequency(this);
        if (freq == null && serviceAgreement != null) 
            freq = serviceAgreement.getVisitFrequency();
        return freq;
    }

    @Override
    public boolean isHidden() {
        // The route id unplanned marks a hidden visit; the route must be non-null.
        return route.equals("unplanned");
    }

    @Override
    public String getSourceId(Class<? extends AbstractResource> type) {
        // Maps a resource class to the matching id field. Any other class gives null.
        if (Customer.class.equals(type)) {
            return getCustomerId();
        } else if (ServiceAgreement.class.equals(type)) {
            return getServiceAgreementId();
        } else if (Route.class.equals(type)) {
            return getRouteId();
        }
        return null;
    }

    @Override
    public LocalDate getDate() {
        return when.getLocalDate();
    }

}
