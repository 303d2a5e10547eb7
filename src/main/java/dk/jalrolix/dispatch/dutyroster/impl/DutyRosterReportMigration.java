/*
 * Runs as a best-effort step: it reads both property sets, collects every source entry whose key
 * the target lacks, and writes them in one call under a version modifier made for the migration
 * user. Nothing is written when the source set is absent or nothing is missing, and any exception
 * is logged instead of thrown, so a failure never reaches the caller.
 */
package dk.jalrolix.dispatch.dutyroster.impl;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.property.PropertySet;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the duty-roster reports (see {@link #REPORT_IDS}) from the {@code attributesActivity} PropertySet
 * to {@code attributesDutyRoster} where the latter does not already have them.
 */
class DutyRosterReportMigration
{
  private static final Logger log = Logger.getLogger(DutyRosterReportMigration.class.getName());

  private static final String ACTIVITY_REPORTS = "attributesActivity";
  private static final String DUTYROSTER_REPORTS = "attributesDutyRoster";
  private static final List<String> REPORT_IDS =
      List.of("activityTab", "default", "vagtplan-editor", "lon-editor");
  /**
   * Each report id is tried with both prefixes, so up to eight keys are checked, for example
   * "r:default" and "r*:default".
   */
  private static final List<String> KEY_PREFIXES = List.of("r:", "r*:");

  private DutyRosterReportMigration()
  {
  }

  static void run(PropertyService propertyService)
  {
    try
    {
      PropertySet activity = propertyService.getResource(ACTIVITY_REPORTS);
      if (activity == null)
      {
        return;
      }
      PropertySet dutyRoster = propertyService.getResource(DUTYROSTER_REPORTS);
      // TreeMap keeps the keys sorted, so the logged key list comes out in a stable order.
      Map<String, String> toCopy = new TreeMap<>();
      for (String id : REPORT_IDS)
      {
        for (String prefix : KEY_PREFIXES)
        {
          String key = prefix + id;
          String value = activity.getProperty(key);
          // With no target set every found key is copied; a key already present in the target is
          // left as it is and never overwritten.
          if (value != null && (dutyRoster == null || dutyRoster.getProperty(key) == null))
          {
            toCopy.put(key, value);
          }
        }
      }
      if (toCopy.isEmpty())
      {
        return;
      }
      // The modifier is built from the target's current version, or from the null version when the
      // target set does not exist yet.
      Version currentVersion = (dutyRoster != null)
          ? dutyRoster.getVersion()
          : Version.getNullVersion();
      VersionModifier vm = propertyService.getVersionModifierFactory().getVersionModifier(
          currentVersion, Version.Users.migration);
      propertyService.addResourceProperties(DUTYROSTER_REPORTS, toCopy, vm);
      log.info("Copied duty-roster reports from " + ACTIVITY_REPORTS + " to " + DUTYROSTER_REPORTS
          + ": " + toCopy.keySet());
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Duty-roster report migration failed", e);
    }
  }
}
