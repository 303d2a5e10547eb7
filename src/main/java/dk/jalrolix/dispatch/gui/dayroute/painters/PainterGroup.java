/*
 * Keeps icon painters keyed by tooltip type in the order they were registered, and passes tooltip
 * lookups and clear calls on to them.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.gui.dayroute.icons.AbstractIconPainter;
import dk.jalrolix.dispatch.gui.dayroute.icons.ResourceTooltip;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class PainterGroup<R extends AbstractResource> {

	/**
	 * A second painter with the same type replaces the first but keeps the first one's place in
	 * the order.
	 */
	private final Map<ResourceTooltip.Type, AbstractIconPainter<R>> painters = new LinkedHashMap<>();

	public void addPainter(AbstractIconPainter<R> painter) {
		painters.put(painter.getType(), painter);
	}

	/**
	 * Returns the first non-null tooltip in registration order, or null if there is none.
	 */
	public ResourceTooltip<R> getTooltip(MouseEvent event) {
		return painters.values().stream()
				.map(painter -> painter.getTooltip(event))
				.filter(Objects::nonNull)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Asks only the painter of the given type, and returns null when no painter has that type.
	 */
	public ResourceTooltip<R> getTooltip(MouseEvent event, ResourceTooltip.Type type) {
		return Optional.ofNullable(painters.get(type))
				.map(painter -> painter.getTooltip(event))
				.orElse(null);
	}

	public void clear() {
		painters.values().forEach(AbstractIconPainter::clear);
	}

}
