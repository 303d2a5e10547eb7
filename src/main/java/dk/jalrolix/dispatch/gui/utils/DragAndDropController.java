/*
 * Sends drag and release events to whichever registered container lies under the mouse on screen.
 * The first showing container in registration order whose visible area contains the point wins, so
 * that order decides overlaps. The controller remembers the container it last dragged over, so
 * that container is told the resources are leaving when the pointer moves elsewhere. A release
 * reaches a container only after a drag has been seen, and the release always clears that memory.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

public class DragAndDropController {
	
	private List<DragAndDropContainer> containers = new LinkedList<DragAndDropContainer>();

	private DragAndDropContainer last;

	public void addContainer(DragAndDropContainer container) {
		containers.add(container);
	}

	public void removeContainer(DragAndDropContainer container) {
		containers.remove(container);
	}

	protected DragAndDropContainer getContainer(Point p) {
		
		return containers
				.stream()
				.filter(DragAndDropContainer::isShowing)
				.filter((DragAndDropContainer c) -> {
					Point l = c.getLocationOnScreen();
					Rectangle r = c.getVisibleRect();
					// The visible rectangle is in the component's own coordinates, so it is
					// shifted by the screen location to match the screen point; for example, a
					// 100x50 rectangle at (0,0) on a component at screen (200,300) covers x
					// 200–300 and y 300–350.
					r.translate((int)l.getX(), (int)l.getY());
					return r.contains(p);
				})
				.findFirst()
				.orElse(null);
	}
	
	public void resourceDragged(List<? extends AbstractResource> resources, MouseEvent e) {
		DragAndDropContainer c = getContainer(e.getLocationOnScreen());
		
		if(last != null && last != c) {
			last.resourceLeaving(resources, e);
		}
		
		last = c;
		
		if(c != null) {
			c.resourceDragged(resources, e);
		}
	}
	
	public void resourceReleased(List<? extends AbstractResource> resources, MouseEvent e) {
		DragAndDropContainer c = getContainer(e.getLocationOnScreen());
		
		// A null last means no drag has been tracked since the previous release, so the release is
		// dropped.
		if(last != null && c != null) {
			c.resourceReleased(resources, e);
		}
		
		last = null;
	}

	public void repaintShowingContainers() {
		// The loop runs over a copy, so changes to the container list during repaint do not
		// disturb it.
		for(DragAndDropContainer c : new LinkedList<DragAndDropContainer>(containers)) {
			if(c.isShowing() && c instanceof Component) {
				((Component)c).repaint();
			}
		}
	}
}
