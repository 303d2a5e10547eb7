/*
 * Maps notes to and from JSON for the generic resource serializer. With type id "note", each note
 * is folded as "dispatch#note" and lists use the key "notes". The base class adds id, version and
 * properties around the fields written here.
 */
package dk.jalrolix.dispatch.webservices.utils;

import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.notes.NoteFactory;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.version.Version;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteJSONUtil extends ResourceJSONUtil<Note> {

	public NoteJSONUtil() {
		super("note");
	}

	@Override
	public JSONObject getResourceAsJSON(Note n, Version v) throws JSONException {
		JSONObject r = new JSONObject();
		r.put("resourceId", n.getResourceId());
		r.put("created", DateFormatter.formatDateHour(n.getCreated()));
		r.put("expire", DateFormatter.formatDateHour(n.getExpire()));
		r.put("note", n.getNote());
		return r;
	}

	@Override
	protected Note getResource(String id, String sourceId, LocalDate date, Map<String, String> properties, Version v,
			JSONObject r) throws JSONException {

		try {
			String resourceId = r.getString("resourceId");
			Date created  = DateFormatter.parseDateHour(r.getString("created"));
			Date expire = DateFormatter.parseDateHour(r.getString("expire"));
			// The note text is optional; a missing key gives null.
			String note = valueOrNull(r, "note");

			return NoteFactory.createNote(id, resourceId, created, expire, note, properties, v);
		} catch (ParseException e) {
			// Only the message is kept; the base list parser then logs the note and skips it.
			throw new JSONException(e.getMessage());
		}

	}

}
