/*
 * Value implementation of VisitFrequency whose fields are set only by the constructors. Both
 * derived figures come from kind and every, plus count for weekly visits.
 */
package dk.jalrolix.dispatch.time;

public class VisitFrequencyImpl implements VisitFrequency {
	private int every;
	private int count;
	private int repeats;
	private Kind kind;

	/**
	 * Defaults count to 1 and repeats to 0.
	 */
	public VisitFrequencyImpl( VisitFrequency.Kind kind, int every ) {
		this( kind, every, 1, 0 );
	}
	
	public VisitFrequencyImpl(VisitFrequency.Kind kind, int every, int count, int repeats) {
		this.kind = kind;
		this.every = every;
		this.count = count;
		this.repeats = repeats;
	}
	

	@Override
	public int getStandardPeriod() {
		// Period in days; monthly truncates every*30.416666, e.g. every 2 gives 60, and Undefined
		// gives 1.
		switch (kind) {
			case Daily:return  7;
			case EveryNthDay: return every;
			case EveryNthWeek: return every * 7;
			case EveryNthMonth: return (int) (every * 30.416666f);
			default: return 1;
		}
	}

	
	@Override
	public double getDaysPrVisit() {
		switch (kind) {
			case Daily:return  1.0;
			case EveryNthDay: return every;
			// Weekly spreads the period over count visits, e.g. every 1 with count 3 gives 7/3 ≈
			// 2.33 days; a count of 0 or less uses the whole period.
			case EveryNthWeek: return (count > 0) ? (every * 7.0 / count) : (every * 7);
			case EveryNthMonth: return (int) (every * 30.416666f);
			default: return 1.0;
		}
	
	}
	
	@Override
	public Kind getKind() {
		return kind;
	}

	@Override
	public int every() {
		return every;
	}

	@Override
	public int count() {
		return this.count;
	}

	@Override
	public int repeats() {
		return repeats;
	}

	@Override
	public int hashCode() {
		int h = repeats;
		h = h * 31 + count;
		h = h * 31 + every;
		return getKind().hashCode() * 31 + h;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		// Matches any VisitFrequency with the same kind and three numbers, whatever its class.
		VisitFrequency f = (VisitFrequency) o;
		
		return f.getKind() == getKind() && f.every() == every() && f.count() == count() && f.repeats() == repeats();
	}
	
	@Override
	public String toString() {
		return String.format("%s, every = %d, count = %d, repeats = %d", getKind().name(), every, count, repeats);
	}

	
}
