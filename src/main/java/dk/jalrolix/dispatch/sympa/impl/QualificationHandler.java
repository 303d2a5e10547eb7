/*
 * Turns a Sympa employee JSON record into the employee's set of qualification references, and
 * saves that set only when it differs from the stored one. handleQualifications runs three readers
 * over the JSON: professions, certificates and approved learning-log experiences. Each reader
 * prefixes the external id by kind, resolves it to a Qualification through
 * getOrCreateQualification, and adds a QualificationReference keyed by the referenced
 * qualification id. Known qualifications are cached in a map by externalId. The map is loaded once
 * in the constructor from QualificationService and extended whenever a qualification is created,
 * so lookups avoid repeated service scans. New qualifications are attached to the root resource
 * groups, and soft ones also get the Sympa competency levels.
 */
package dk.jalrolix.dispatch.sympa.impl;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationService;
import dk.jalrolix.dispatch.qualifications.QualificationType;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.ResourceGroupTree;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;
import dk.au.perpos.core.webservice.UrlTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualificationHandler {

    private final Logger log = Logger.getLogger(this.getClass().getName());
    private QualificationService qualificationService;
    private EmployeeService employeeService;
    /**
     * Cache from externalId to qualification, e.g. "Cert-17" to the certificate created for Sympa
     * ID 17. It is filled at construction and kept current by getOrCreateQualification.
     */
    private Map<String, Qualification> qualifications;
    private final ResourceGroupTree resourceGroupTree;

    public QualificationHandler(QualificationService qualificationService, EmployeeService employeeService,
            ResourceGroupTree resourceGroupTree) {
        this.qualificationService = qualificationService;
        this.employeeService = employeeService;
        // Loading the cache calls qualificationService, so that field must be assigned before this
        // line. resourceGroupTree is only needed later, when a qualification is created.
        this.qualifications = this.getSympaQualifications();
        this.resourceGroupTree = resourceGroupTree;
    }

    /**
     * The JSON replaces the employee's qualifications wholesale. toUpdate starts empty rather than
     * from current, so any qualification absent from the record is dropped from the saved set.
     */
    public void handleQualifications(JSONObject json, Employee e) throws JSONException {

        Set<QualificationReference> current = QualificationUtil.getQualifications(e);
        // Keyed by referenced qualification id, so two entries pointing to the same qualification
        // keep only the later one. For example, a certificate listed twice keeps the dates of its
        // last listing.
        Map<String, QualificationReference> toUpdate = new HashMap<>();

        // Update with new qualifications
        this.handleProffesions(json, toUpdate);
        this.handleCertificates(json, toUpdate);
        this.handleExperiences(json, toUpdate);

        Set<QualificationReference> toUpdateSet = new HashSet<>(toUpdate.values());

        // If no change do nothing
        if (!current.equals(toUpdateSet)) {
            VersionModifier vm = this.employeeService.getVersionModifierFactory().getVersionModifier(e,
                    Version.Users.sympa);
            Map<String, String> propertyUpdate = new TreeMap<>();
            QualificationUtil.setQualifications(propertyUpdate, toUpdateSet);
            // The update carries only the id, name, location and the qualification properties
            // written by setQualifications.
            Employee update = EmployeeFactory.createEmployee(e.getId(), e.getFullName(),
                    Arrays.asList(e.getGeoLocation()), propertyUpdate);
            employeeService.setResource(update, vm);
        }
    }

    private void handleProffesions(JSONObject json, Map<String, QualificationReference> toUpdate) throws JSONException {
        if (json.has("FagligBaggrund") && !json.isNull("FagligBaggrund")) {
            JSONArray professions = json.getJSONArray("FagligBaggrund");
            for (int i = 0; i < professions.length(); i++) {
                // Each element is a bare string used both as the name and, with the Prof- prefix,
                // as the external id. For example, "Nurse" becomes external id "Prof-Nurse" named
                // "Nurse".
                String sympaId = professions.getString(i);
                if (sympaId != null) {
                    String name = sympaId;
                    sympaId = "Prof-" + sympaId;
                    Qualification q = this.getOrCreateQualification(sympaId, name, QualificationType.Hard, "Faggruppe",
                            true);
                    QualificationReference qr = new QualificationReference(q.getId());
                    toUpdate.put(qr.getReferenceId(), qr);
                }
            }
        }
    }

    private void handleCertificates(JSONObject json, Map<String, QualificationReference> toUpdate)
            throws JSONException {
        if (json.has("Certifikater") && !json.isNull("Certifikater")) {
            // A new formatter is made per call because SimpleDateFormat keeps mutable parse state.
            // It expects yyyy-MM-dd input.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray certifications = json.getJSONArray("Certifikater");
            for (int i = 0; i < certifications.length(); i++) {
                JSONObject cert = certifications.getJSONObject(i);
                String sympaId = this.getParamter(cert, "Sympa ID");

                // Entries without a Sympa ID are skipped entirely, whatever else they contain.
                if (sympaId != null) {
                    sympaId = "Cert-" + sympaId;
                    String name = this.getParamter(cert, "Kompetence");
                    String type = this.getParamter(cert, "KompetenceType");
                    String path = this.getParamter(cert, "CertifikatSti");
                    String aquired = this.getParamter(cert, "Erhvervet");
                    String expire = this.getParamter(cert, "EvtUdloeb");
                    Map<String, String> properties = new TreeMap<>();
                    if (path != null)
                        properties.put("url", UrlTools.getFilePathWithProtocol(path));
                    // A date that fails to parse is logged and left out of the properties; the
                    // certificate is still added without it.
                    if (aquired != null)
                        try {
                            LocalDate d = TimeUtility.asLocalDate(formatter.parse(aquired));
                            properties.put("aquired", DateFormatter.formatDateOnly(d, null));
                        } catch (ParseException ex) {
                            this.log.log(Level.WARNING, "Could not parse date", ex);
                        }

                    if (expire != null)
                        try {
                            LocalDate d = TimeUtility.asLocalDate(formatter.parse(expire));
                            properties.put("expire", DateFormatter.formatDateOnly(d, null));
                        } catch (ParseException ex) {
                            this.log.log(Level.WARNING, "Could not parse date", ex);
                        }

                    // The category is built from the type, e.g. "Certifikater.Driving" for
                    // KompetenceType "Driving". A missing type yields "Certifikater.null" through
                    // string concatenation.
                    Qualification q = this.getOrCreateQualification(sympaId, name, QualificationType.Hard,
                            "Certifikater." + type, true);
                    QualificationReference qr = new QualificationReference(q.getId(), properties);
                    toUpdate.put(qr.getReferenceId(), qr);
                }
            }
        }
    }

    private void handleExperiences(JSONObject json, Map<String, QualificationReference> toUpdate) throws JSONException {
        if (json.has("Laeringslog") && !json.isNull("Laeringslog")) {
            JSONArray certifications = json.getJSONArray("Laeringslog");
            for (int i = 0; i < certifications.length(); i++) {
                JSONObject cert = certifications.getJSONObject(i);
                String sympaId = this.getParamter(cert, "Sympa ID");

                if (sympaId != null) {
                    // Throws JSONException when Godkendelse is absent, which aborts the whole
                    // handleQualifications call before anything is saved.
                    Sympa.VactionApproval approval = this.getApproval(cert);

                    // Only entries whose Godkendelse code maps to Approved are kept. Unknown codes
                    // map to null and are skipped like unapproved ones.
                    if (approval != null && approval == Sympa.VactionApproval.Approved) {

                        sympaId = "Exp-" + sympaId;
                        String name = this.getParamter(cert, "Kompetence");
                        String level = this.getParamter(cert, "Kompetenceniveau");
                        String type = this.getParamter(cert, "Kompetencetype");
                        Map<String, String> properties = new TreeMap<>();

                        Qualification q = this.getOrCreateQualification(sympaId, name, QualificationType.Soft,
                                "Læringslog." + type, true);

                        // An unknown or missing level falls back to the qualification's first
                        // level. For example, with levels [A, B, C], an incoming "Z" or null
                        // stores "A".
                        if (q.getType() == QualificationType.Soft && !q.getLevels().isEmpty()) {
                            if (!q.getLevels().contains(level))
                                level = q.getLevels().get(0);
                            properties.put("level", level);
                        }

                        QualificationReference qr = new QualificationReference(q.getId(), properties);
                        toUpdate.put(qr.getReferenceId(), qr);
                    }
                }
            }
        }
    }

    private Sympa.VactionApproval getApproval(JSONObject vacation) throws JSONException {
        int approvalId = vacation.getInt("Godkendelse");
        // Linear search over the enum constants by their Sympa code; no match returns null.
        return Arrays.stream(Sympa.VactionApproval.values()).filter(e -> e.getSympaID() == approvalId).findAny()
                .orElse(null);
    }

    /**
     * Returns null for a missing key and for a JSON null alike, so callers treat both as an absent
     * optional field.
     */
    private String getParamter(JSONObject o, String id) throws JSONException {
        if (o.has(id) && !o.isNull(id))
            return o.getString(id);
        return null;
    }

    /**
     * Get qulification with sympa id, if not exsiting create new one with thats
     * name and type.
     *
     * @param sympaId Id to search for
     * @param name Name of qualifcation
     * @param type Type of qualification
     * @param category Cateogry of qualifcation
     * @param ignoreChanges If changes in name or category should be ignored
     * @return Qualification with that id
     */
    public Qualification getOrCreateQualification(String sympaId, String name, QualificationType type, String category,
            boolean ignoreChanges) {
        // Lookup uses the prefixed external id. Every caller in this class passes ignoreChanges
        // true, so an existing qualification is returned unchanged even if its name differs.
        Qualification planAType = this.qualifications.get(sympaId);
        if (planAType == null) {
            Map<String, String> properties = new TreeMap<>();
            properties.put("externalId", sympaId);
            properties.put("category", category);
            properties.put("type", type.name());
            if (type == QualificationType.Soft) {
                String levels = QualificationUtil.encodeLevels(Sympa.SYMPA_COMPETENCY_LEVELS);
                properties.put("levels", levels);
            }
            // New qualifications are placed under every root resource group of the tree.
            ResourceGroupUtil.setGroupIds(properties, this.resourceGroupTree.getRootResourceGroupIds());
            String id = UUID.randomUUID().toString();
            Qualification q = QualificationUtil.createQualification(id, name, properties);
            VersionModifier vm = this.qualificationService.getVersionModifierFactory().getVersionModifier(q,
                    Version.Users.sympa);
            this.qualificationService.setResource(q, vm);
            // Re-reads the stored resource so the cache holds the service's copy. Later calls with
            // the same external id then reuse it instead of creating a duplicate.
            planAType = this.qualificationService.getResource(id);
            this.qualifications.put(sympaId, planAType);
        } else if (!ignoreChanges && (!planAType.getName().equals(name) || !planAType.getProperty("category")
                .equals(category))) {
            // Update qualification name and category
            Map<String, String> properties = new TreeMap<>(planAType.getProperties());
            // Only name and category change. All other properties, including externalId, type and
            // levels, are copied from the existing qualification, and the version is recorded
            // under the migration user.
            properties.put("category", category);
            Qualification q = QualificationUtil.createQualification(planAType.getId(), name, properties);
            this.qualificationService.setResource(q, this.qualificationService.getVersionModifierFactory()
                    .getVersionModifier(planAType, Version.Users.migration));
            planAType = this.qualificationService.getResource(planAType.getId());
            this.qualifications.put(sympaId, planAType);
        }
        return planAType;
    }

    /**
     * Get all qualifications that have an external id
     *
     * @return Qualifications by external id
     */
    private Map<String, Qualification> getSympaQualifications() {
        Map<String, Qualification> types = new HashMap<>();
        // Only qualifications with an externalId enter the map. If two share one, the later in
        // iteration order wins.
        for (Qualification qualification : this.qualificationService.getResources())
            if (qualification.getProperty("externalId") != null)
                types.put(qualification.getProperty("externalId"), qualification);
        return types;
    }

}
