/*
 * Binds the inherited command utility to the fixed command name "visitProfileRecalc".
 */
package dk.jalrolix.dispatch.visitprofile;

public class VisitProfileEmployeeCommandUtil extends VisitProfileCommandUtil {
    
    public static final String VISIT_PROFILE_RECALC = "visitProfileRecalc";

    public VisitProfileEmployeeCommandUtil() {
        super(VISIT_PROFILE_RECALC);
    }

}
