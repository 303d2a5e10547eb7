package dk.jalrolix.dispatch.qualifications.impl;

import dk.jalrolix.dispatch.qualifications.Qualification;
import dk.jalrolix.dispatch.qualifications.QualificationReference;
import dk.jalrolix.dispatch.qualifications.QualificationType;
import dk.jalrolix.dispatch.version.NamedResource;
import dk.jalrolix.dispatch.version.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Qualification default implementation
 */
public class QualificationImpl extends NamedResource implements Qualification {

    /**
     * Used when the properties have no "type" entry.
     */
    protected QualificationType type = QualificationType.Soft;
    protected List<String> levels = new LinkedList<>();

    /**
     * Constructor 
     */
    public QualificationImpl(String id, String name, Map<String, String> properties, Version version) {
        super(id, name, properties, version);
        // valueOf is case-sensitive and throws IllegalArgumentException for a value that names no
        // constant.
        if (properties.containsKey("type")) {
            type = QualificationType.valueOf(properties.get("type"));
        }
        // List order is the rank used by fulfills, lowest first. Entries are trimmed, so "Basic,
        // Advanced" gives [Basic, Advanced].
        if (properties.containsKey("levels")) {
            for (String level : properties.get("levels").split(",")) {
                levels.add(level.trim());
            }
        }
    }
    
    /**
     * overwrite hashcode to only include id;
     */
    @Override
    public int hashCode() {
        // Stays consistent with equals, since equal qualifications always share an id.
        return id.hashCode();
    }
    
    /**
     * Equals if all attributes are equally
     */
    @Override
    public boolean equals(Object o) {
        // Accepts any Qualification implementation and compares id, name, properties and version.
        if (!(o instanceof Qualification)) {
            return false;
        }
        Qualification q = (Qualification) o;
        return id.equals(q.getId()) && name.equals(q.getName()) && getProperties().equals(q.getProperties()) && version.equals(q.getVersion());
    }

    @Override
    public QualificationType getType() {
        return type;
    }

    @Override
    public List<String> getLevels() {
        return levels;
    }

    /**
     * find the index of a level "name"
     * @param levelId
     * @return the index, or -1 if the level is unknown
     */
    private int getLevel(String levelId) {
        return levels.indexOf(levelId);
    }
    
    /**
     * Test if this qualification, with a given level, fulfills the requirement
     * @param candidate
     * @param requirement
     * @return true if there is no requirement or the candidate level is at least the required level
     */
    @Override
    public boolean fulfills(QualificationReference candidate, QualificationReference requirement) {
        // Levels are compared by index. With [Basic, Advanced], a candidate at Advanced (1)
        // fulfills a Basic (0) requirement. A null candidate fails every non-null requirement. An
        // unknown level counts as -1.
        return (requirement == null || (candidate != null && getLevel(requirement.getLevel()) <= getLevel(candidate.getLevel())));
    }  

}
