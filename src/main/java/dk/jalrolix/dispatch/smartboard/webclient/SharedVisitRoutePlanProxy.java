/*
 * Route calendar proxy for the shared visit calendar. It reports the shared calendar id, does not
 * support day route lookup, and reports caching as disabled.
 */
package dk.jalrolix.dispatch.smartboard.webclient;

import dk.jalrolix.dispatch.calendar.PersonalCalendar;
import dk.jalrolix.dispatch.dayroute.DayRoute;
import dk.jalrolix.dispatch.resource.ResourceBranchFilter;
import dk.jalrolix.dispatch.webservices.utils.ResourceJSONUtil;
import dk.jalrolix.dispatch.webservices.utils.ServiceVisitJSONUtil;

import java.time.LocalDate;

public class SharedVisitRoutePlanProxy extends AbstractRouteCalendarProxy
{
    public SharedVisitRoutePlanProxy(String domain, String host, ServiceVisitJSONUtil util)
    {
        super(host, domain, (ResourceJSONUtil) util);
    }

    public String getId()
    {
        return PersonalCalendar.getSharedCalendarId();
    }
    
    @Override
    public DayRoute getDayRoute(String id, LocalDate date, ResourceBranchFilter includeTentative)
    {
        // Any call to getDayRoute fails with a RuntimeException.
        throw new RuntimeException("Not implemented");
    }
    
    @Override
    protected boolean cacheEnabled()
    {
        // Returning false switches off the superclass cache for this proxy.
        return false;
    }

}
