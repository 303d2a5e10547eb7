/*
 * Dated resource that holds note text tied to another resource by id, with a creation date and an
 * expiry date.
 */
package dk.jalrolix.dispatch.notes;

import dk.jalrolix.dispatch.resource.ResourceByDate;

import java.util.Date;

public interface Note extends ResourceByDate {

    public String getResourceId();

    public Date getCreated();

    public Date getExpire();

    public String getNote();

}
