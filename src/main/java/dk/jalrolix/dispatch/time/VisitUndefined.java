/*
 * Frequency of kind Undefined with every fixed at 1, plus a shared instance whose count and
 * repeats are 0.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.MultiTenantSafe;

public class VisitUndefined extends VisitFrequencyImpl {

	@MultiTenantSafe
	private static final VisitUndefined instance = new VisitUndefined();

	public static VisitUndefined getInstance() {
		return instance;
	}

	public VisitUndefined() {
		this(0, 0);
	}

	public VisitUndefined(int count, int repeats) {
		super(Kind.Undefined, 1, count, repeats);
	}
}
