/*
 * Holds a level id, a numeric rank and a display name. fulfills succeeds when this rank is at
 * least the other's, so rank 3 meets 2 or 3 but not 4. The Qualification constructor sets only the
 * id, which leaves the rank at -1 and the name null.
 */
package dk.jalrolix.dispatch.qualifications;

public class QualificationLevel {

	private int level = -1;

	private String levelId;

	private String name;

	public QualificationLevel(Qualification q, String levelId) {
		this.levelId = levelId;
	}

	public QualificationLevel(String levelId, int level, String name) {
		this.levelId = levelId;
		this.level = level;
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public boolean fulfills(QualificationLevel level) {
		return this.level >= level.level;
	}

	public String getLevelId() {
		return levelId;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

}
