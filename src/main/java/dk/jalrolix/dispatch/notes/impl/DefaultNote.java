/*
 * Holds one version of a note attached to another resource by that resource's id, with creation
 * and expiry dates; the id, properties and version are handed to the base class.
 */
package dk.jalrolix.dispatch.notes.impl;

import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

public class DefaultNote extends AbstractAbstractResource implements Note {

    private String resourceId;
    private String note;
    private Date created;
    private Date expire;

    public DefaultNote(String id, String resourceId, Date created, Date expire, String note, Map<String, String> properties, Version version) {
        super(id, properties, version);
        this.resourceId = resourceId;
        this.created = created;
        this.expire = expire;
        this.note = note;
    }

    @Override
    public String getResourceId() {
        return resourceId;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public Date getExpire() { return expire; }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public String toString() {
        return note;
    }

    /**
     * A note's date is its expiry, not its creation, which matches the expire column the storage
     * names as its date column.
     */
    @Override
    public LocalDate getDate() { return TimeUtility.asLocalDate(expire); }

    /**
     * Every source type maps to the same attached resource id, whatever class is asked for.
     */
    @Override
    public String getSourceId(Class<? extends AbstractResource> type) {
        return getResourceId();
    }

}
