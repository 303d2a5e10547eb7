/*
 * Keeps, per change id, a set of long version ids, stored on a service agreement as a JSON object
 * of arrays under PROPERTY_ID_CHANGE_REPORT. A report is decoded from that property, combined with
 * others by taking the union of their version sets, and encoded back to a JSON string. JSON errors
 * print a stack trace, and decoding keeps whatever it read before the error.
 */
package dk.jalrolix.dispatch.admin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAgreementChangeReport {
    public final static String PROPERTY_ID_CHANGE_REPORT = "changeReport";

    public static ServiceAgreementChangeReport getChangeReport(ServiceAgreement sa) {
        return new ServiceAgreementChangeReport(sa);
    }

    public static  ServiceAgreementChangeReport mergeChangeReports(ServiceAgreementChangeReport prev, ServiceAgreementChangeReport current) {
        ServiceAgreementChangeReport merged = new ServiceAgreementChangeReport();
        // Copies both inputs into a fresh report, so neither input is altered; the result per id
        // is the union of their versions.
        merged.addAllChanges(prev);
        merged.addAllChanges(current);
        return merged;
    }

    public static boolean hasReport(ServiceAgreement sa) {
        return sa.getProperty(ServiceAgreementChangeReport.PROPERTY_ID_CHANGE_REPORT) != null;
    }

    /**
     * Maps each change id to its version ids. A decoded empty array gives an id with no versions,
     * which still makes anyChanges true.
     */
    Map<String,Set<Long>> changes;

    public ServiceAgreementChangeReport() {
        changes = new HashMap<>();
    }

    public ServiceAgreementChangeReport(ServiceAgreement sa) {
        changes = new HashMap<>();
        decode(sa.getProperty(ServiceAgreementChangeReport.PROPERTY_ID_CHANGE_REPORT));
    }

    private void decode(String json) {
        if(json != null) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<?> it = object.keys();
                while(it.hasNext()) {
                    Object next = it.next();
                    if(next instanceof String) {
                        Set<Long> set = new HashSet<>();
                        String changeId = (String)next;
                        JSONArray versions = object.getJSONArray(changeId);
                        for(int i = 0; i < versions.length(); i++) {
                            // A non-numeric entry throws JSONException, which stops decoding but
                            // keeps the ids already read.
                            set.add(versions.getLong(i));
                        }
                        changes.put(changeId,set);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String encode() {
        JSONObject object = new JSONObject();
        changes.forEach((id,versions)-> {
            try {
                // Versions come from a HashSet, so their order in the array is unspecified.
                object.put(id,new JSONArray(versions));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        return object.toString();
    }

    void addAllChanges(ServiceAgreementChangeReport report) {
        report.changes.entrySet().forEach((e) -> e.getValue().forEach((version) -> addChange(e.getKey(),version)));
    }

    public void addChange(String changeId, long versionId) {
        // A new set is created only for an unseen id; for a known id the existing set is updated,
        // and a repeated version collapses.
        Set<Long> versionIds = changes.getOrDefault(changeId,new HashSet<>());
        versionIds.add(versionId);
        changes.put(changeId,versionIds);
    }

    public boolean anyChanges() {
        return !changes.isEmpty();
    }

    public Set<String> getChanges() {
        // A live key view, so removing an id through it removes that change from the report.
        return changes.keySet();
    }

}
