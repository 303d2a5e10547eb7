/*
 * Defines event arguments that expose one value, plus a shared Empty instance whose value is null
 * and whose equality compares hash codes only.
 */
package dk.au.perpos.core.events;

public interface EventArgs {
	public static EventArgs Empty = new EventArgs() {
		@Override
		public boolean equals(Object obj) {
			return obj.hashCode() == EventArgs.Empty.hashCode();
		}

		@Override
		public int hashCode() {
			return 42;
		}

		@Override
		public Object getValue() {
			return null;
		}
	};

	Object getValue();
}
