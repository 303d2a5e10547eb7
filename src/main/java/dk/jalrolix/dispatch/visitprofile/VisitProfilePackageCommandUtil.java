/*
 * Supplies the visit-profile command base class with the package recalculation command name.
 */
package dk.jalrolix.dispatch.visitprofile;

public class VisitProfilePackageCommandUtil extends VisitProfileCommandUtil {

	public static final String VISIT_PROFILE_RECALC = "visitProfilePackageRecalc";

	public VisitProfilePackageCommandUtil() {
		super(VISIT_PROFILE_RECALC);
	}

}
