/*
 * Adds note rules to the generic versioned resource service before each save. New notes get
 * default dates and an editor. Existing notes are checked against the stored version, keep any
 * stored dates they leave null, and merge their seen_by list with the stored one. The expiry
 * default is read at activation, so activate must come first.
 */
package dk.jalrolix.dispatch.notes.impl;

import dk.jalrolix.dispatch.database.ResourcesStorageInterface;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteFactory;
import dk.jalrolix.dispatch.notes.NoteService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySetValueMonitor;
import dk.jalrolix.dispatch.resource.AbstractResourceService;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionException;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class NotesServiceImpl extends AbstractResourceService<Note> implements NoteService {

    /**
     * Default lifetime in days for new notes, 7 unless the notes feature sets expireAfterDays.
     */
    private PropertySetValueMonitor<Integer> expireAfter;

    @Override
    public void activate(ResourcesStorageInterface<Note> storage, PropertyService propertyService) {
        super.activate(storage, propertyService);
        expireAfter = propertyService.getFeatureMonitor("notes").getIntegerParameterMonitor("expireAfterDays", 7);
    }

    @Override
    public void setResource(Note n, VersionModifier vm) {
        Note current = getResource(n.getId());
        Note modifiedNote;
        if (current != null) {
            if (!isUpdateLegal(current, n, vm))
                throw new VersionException("Old version of note may only be marked as seen, not updated, note=" + n.getId() +
                        ", versionModifier=" + vm.getLastVersionId() +
                        ", dbVersion=" + current.getVersion().getId());
            // Replaced by a modifier derived from the stored note and the caller's one, after the
            // legality check that needed the caller's last version id.
            vm = getVersionModifierFactory().getVersionModifier(current, vm);
            modifiedNote = getUpdateNote(current, n, vm);
        } else {
            modifiedNote = getCreateNote(n, vm.getNewEditor());
        }
        super.setResource(modifiedNote, vm);
    }

    private Note getCreateNote(Note n, String editor) {
        Map<String, String> properties = new TreeMap(n.getProperties());
        Date created = Optional.ofNullable(n.getCreated()).orElse(new Date());
        // The default expiry is now plus expireAfter days; for example, 7 days converts to
        // 604,800,000 ms past the current time.
        Date expire = Optional.ofNullable(n.getExpire()).orElse(
                new Date(new Date().getTime() + TimeUnit.MILLISECONDS.convert(expireAfter.get(), TimeUnit.DAYS)));
        // An editor already set on the note wins over the one from the modifier.
        if (n.getProperty("editor") == null) {
            properties.put("editor", editor);
        }
        return NoteFactory.createNote(n.getId(), n.getResourceId(), created, expire, n.getNote(), properties, n.getVersion());
    }

    private Note getUpdateNote(Note current, Note n, VersionModifier vm) {
        Map<String, String> properties = getPropertyUpdateMap(current, n);
        // Dates the update leaves null fall back to the stored note's dates, so a partial update
        // cannot clear them.
        Date created = Optional.ofNullable(n.getCreated()).orElse(current.getCreated());
        Date expire = Optional.ofNullable(n.getExpire()).orElse(current.getExpire());
        return NoteFactory.createNote(n.getId(), n.getResourceId(), created, expire, n.getNote(), properties, n.getVersion());
    }

    /**
     * Seen-by users are the union of the stored and incoming lists, deduplicated and sorted by the
     * TreeSet, so no one is dropped: stored {b, a} and incoming {a, c} give "a,b,c".
     */
    private Map<String, String> getPropertyUpdateMap(Note current, Note updated) {
        Map<String, String> propertyUpdate = new TreeMap<>(updated.getProperties());
        Set<String> users = new TreeSet<>(NoteFactory.getSeenBy(current));
        users.addAll(NoteFactory.getSeenBy(updated));
        String seenby = String.join(",", users);
        propertyUpdate.put("seen_by", seenby);
        return propertyUpdate;
    }

    /**
     * With a matching version any change is allowed. With an older one the update passes only when
     * the note text, dates and resource id all equal the stored ones, so only properties such as
     * seen_by may differ.
     */
    private boolean isUpdateLegal(Note current, Note updated, VersionModifier vm) {
        if (current.getVersion().getId() == vm.getLastVersionId())
            return true;
        return Objects.equals(current.getNote(), updated.getNote()) &&
                Objects.equals(current.getCreated(), updated.getCreated()) &&
                Objects.equals(current.getExpire(), updated.getExpire()) &&
                Objects.equals(current.getResourceId(), updated.getResourceId());
    }

    @Override
    public Note getResourceUpdateInstance(Note model, Map<String, String> properties, Version v) {
        return NoteFactory.createNote(model.getId(), model.getResourceId(), model.getCreated(), model.getExpire(), model.getNote(), properties, v);
    }

}
