/*
 * Combines the resource-by-source, active and geo-located resource contracts, adding a full name,
 * an address and property keys for description, phone, video link and fax.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.version.ActiveResource;

public interface Person extends ResourceBySource,ActiveResource,GeoLocatedResource {

    final static String PROPERTY_DESCRIPTION = "description";
    final static String PROPERTY_PHONE = "phone";
    final static String PROPERTY_VIDEO_LINK = "videolink";
    final static String PROPERTY_FAX = "fax";

    String getFullName();

    String getAddress();

}
