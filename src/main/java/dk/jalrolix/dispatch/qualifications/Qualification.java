/*
 * Describes a named qualification with a Hard or Soft type and a list of level ids, plus the rule
 * that decides whether a provided reference satisfies a required one.
 */
package dk.jalrolix.dispatch.qualifications;

import dk.jalrolix.dispatch.version.AbstractNamedResource;

import java.util.List;

public interface Qualification extends AbstractNamedResource {

	String PROPERTY_QUALIFICATION_TYPE = "type";
	String PROPERTY_QUALIFICATION_LEVELS = "levels";
	String PROPERTY_CATEGORY = "category";

	public QualificationType getType();

	public List<String> getLevels();

	public boolean fulfills(QualificationReference provided, QualificationReference required);

}
