package dk.jalrolix.dispatch.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * The components of a type inside a window or panel, at any depth, in the order they are laid out.
 */
public final class Components {

	private Components() {
	}

	public static <C> List<C> find(Container in, Class<C> type) {
		List<C> found = new ArrayList<>();
		for (Component c : in.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container inner) {
				found.addAll(find(inner, type));
			}
		}
		return found;
	}
}
