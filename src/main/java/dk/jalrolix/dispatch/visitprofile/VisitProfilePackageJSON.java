/*
 * Visit profile JSON keyed by "serviceAgreement".
 */
package dk.jalrolix.dispatch.visitprofile;

public class VisitProfilePackageJSON extends VisitProfileJSON {

	public VisitProfilePackageJSON() {
		super("serviceAgreement");
	}
}
