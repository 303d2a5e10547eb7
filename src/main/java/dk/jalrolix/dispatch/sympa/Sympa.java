package dk.jalrolix.dispatch.sympa;

import dk.jalrolix.dispatch.MultiTenantSafe;

/**
 * JSON Sympa Constants
 */
public interface Sympa {

    // Sympa Standard fields for Employee objects
    String SYMPAJSON_EMAIL = "Email";
    String SYMPAJSON_STREET_ADDRESS = "StreetAddress";
    String SYMPAJSON_POSTAL_CODE = "PostalCode";
    String SYMPAJSON_CITY = "City";
    String SYMPAJSON_EMPLOYEE_ID = "MedarbejderNr";
    String SYMPAJSON_FIRST_NAME = "Fornavne";
    String SYMPAJSON_LAST_NAME = "Efternavn";

    // <editor-fold defaultstate="collapsed" desc="qualification controller">
    String SYMPAJSON_DATE_FORMAT = "yyyy-MM-dd";

    // for resolving competency references
    String SYMPAJSON_KOMPETENCE_ID = "SympaID";
    String SYMPAJSON_KOMPETENCE_NAME = "Kompetence";
    String SYMPAJSON_KOMPETENCE_TYPE = "HoererTilKompetencetype";

    /**
     * This id key contains a space, unlike SYMPAJSON_KOMPETENCE_ID, so the two reference kinds
     * need different key spellings.
     */
    String SYMPAJSON_ERFARING_ID = "Sympa ID";
    String SYMPAJSON_ERFARING_NAME = "ErfaringsKompetence";
    String SYMPAJSON_ERFARING_TYPE = "HoererTilErfaringskategori";
    String SYMPAJSON_ERFARING_COMPETENCY_TYPE = "Kompetencetype";

    // employee fields for qualifications
    String SYMPAJSON_EMPLOYEE_COMPETENCY_PROFESSION = "FagligBaggrund";
    /**
     * Same text as QUALIFICATION_CATEGORY_CERTIFICATES, but one is a JSON field and the other a
     * category name.
     */
    String SYMPAJSON_EMPLOYEE_COMPETENCY_CERTIFICATION = "Certifikater";
    /**
     * Spelled with "ae", while QUALIFICATION_CATEGORY_EXPERIENCE_LOG uses "æ". The two strings are
     * not interchangeable.
     */
    String SYMPAJSON_EMPLOYEE_COMPETENCY_EXPERIENCE = "Laeringslog";

    // competency fields of an employee
    String SYMPAJSON_EMPLOYEE_COMPETENCY_ID = "Sympa ID";           // qualification id in qualification reference
    String SYMPAJSON_EMPLOYEE_COMPETENCY_NAME = "Kompetence";         // qualification name
    String SYMPAJSON_EMPLOYEE_COMPETENCY_TYPE = "KompetenceType";       // competency type
    String SYMPAJSON_EMPLOYEE_COMPETENCY_LEVEL = "Kompetenceniveau";     // competency level
    String SYMPAJSON_EMPLOYEE_COMPETENCY_AQUIRED = "Erhvervet";         // aquired date
    String SYMPAJSON_EMPLOYEE_COMPETENCY_EXPIRE = "EvtUdloeb";         // expiration date

    // certificate
    String SYMPAJSON_EMPLOYEE_COMPETENCY_CERTIFICATE_FILE = "CertifikatSti";  // path to file

// </editor-fold>

    // Sympa fields for vacation objects
    String SYMPAJSON_VACATION = "Ferieanmodning";
    String SYMPAJSON_VACATION_START_DATE = "Startdato";
    String SYMPAJSON_VACATION_END_DATE = "Slutdato";
    String SYMPAJSON_VACATION_TYPE = "Type";
    String SYMPAJSON_VACATION_APPROVAL = "Godkendelse";
    String SYMPAJSON_VACATION_NOTE = "YderligereInformation";

    // <editor-fold defaultstate="collapsed" desc="absence">

    String SYMPAJSON_ABSENCE = "Fravaer";
    String SYMPAJSON_ABSENCE_TYPE = "Aarsag";

// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="dispatch property id">

    String SYMPA_REFERENCE_PROPERTY_ID = "externalId";
    String SYMPA_HIDENOTE_PROPERTY_ID = "hideNote";


    @MultiTenantSafe
    String[] SYMPA_COMPETENCY_LEVELS = new String[] { "Lav", "Høj" };

    String TRIP_PROPERTY_ID = "trip";
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="email property id">
    String EMAIL_PROPERTY_ID = "Email";
    String EMAIL_CC_PROPERTY_ID = "EmailCC";
    String EMAIL_BCC_PROPERTY_ID = "EmailBCC";
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="QualificationCategory names og struktur">

    // Qualification categories and section names
    String QUALIFICATION_CATEGORY_PROFFESION = "Faggruppe";
    String QUALIFICATION_CATEGORY_CERTIFICATES = "Certifikater";
    String QUALIFICATION_CATEGORY_EXPERIENCE_LOG = "Læringslog";

// </editor-fold>

    String SYMPA_PROJECT_NAME_PROPERTY_ID = "projectname";
    String SYMPA_PROJECT_NUMBER_PROPERTY_ID  = "projectnumber";

    String TRIP_PLANNED_STATE_PROPERTY_ID = "tripPlannedProperty";
    /**
     * The constant names are what OffDutyUtil parses with valueOf, so renaming a constant stops
     * stored approvals from being read. The number is returned by getSympaID.
     */
    enum VactionApproval {
        Requested(3),
        Approved(5);
        private int sympaId;
        VactionApproval(int id) { sympaId = id; }
        public int getSympaID() { return sympaId; }
    }

    String TRIP_PLANNED = "tripPlanned";
    String TRIP_EXPECTED = "tripExpected";

    /**
     * Id prefixes, one per qualification kind: certificates, experience and profession.
     */
    String SYMPA_ID_PREFIX_CERTIFICATES = "Cert-";
    String SYMPA_ID_PREFIX_EXPERIENCE = "Exp-";
    String SYMPA_ID_PREFIX_PROFESSION = "Prof-";

    /**
     * Duty day property keys read by OffDutyUtil. The approval value is stored as a
     * VactionApproval constant name.
     */
    String ACTIVITYLOG_PROPERTY_ID_VACATION_APPROVAL = "approval";
    String ACTIVITYLOG_PROPERTY_ID_VACATION_NOTE = "note";

    String PROPERTY_QUALIFICATION_CACHED_URL = "cachedFileUrl";
}
