/*
 * Checks that a Version written by VersionJSONUtil into a JSONObject reads back with the same id,
 * editor, modified date, state and tentative flag. The check runs on the bare object and again on
 * the object folded by JSONTypeWrapper under kindVersion.
 */
package dk.jalrolix.dispatch.webservices.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import dk.au.perpos.core.json.JSONTypeWrapper;
import dk.jalrolix.dispatch.version.Version;

class VersionJSONUtilTest {

	@Test
	void versionRoundTripsBareAndWrapped() {
		// values()[0] is the first declared State, whatever its name; the assertions expect the
		// version to come back tentative.
		Version version = new Version(7, new Date(1_700_000_000_000L), "admin", Version.State.values()[0], true);
		JSONObject json = new JSONObject();
		VersionJSONUtil.addVersionToJsonObject(json, version);

		for (JSONObject in : new JSONObject[] { json, JSONTypeWrapper.fold(json, VersionJSONUtil.kindVersion) }) {
			Version back = VersionJSONUtil.getVersionFromJson(in);
			assertEquals(7, back.getId());
			assertEquals("admin", back.getEditor());
			assertEquals(version.getModified(), back.getModified());
			assertEquals(version.getState(), back.getState());
			assertTrue(back.isTentative());
		}
	}
}
