/*
 * Sends drag events for a rota visit to the registered container under the pointer on screen,
 * remembering the last one so it can be told when the drag leaves it. Containers are tried in the
 * order they were added, and a release reaches a container only while a drag is tracked.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.gui.utils.DragAndDropContainer;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DragAndDropController {
	private List<DragAndDropContainer> containers = new LinkedList<>();
	private DragAndDropContainer last;
	
	public void addContainer(DragAndDropContainer container){
		containers.add(container);
	}

	protected DragAndDropContainer getContainer(Point p) {
		return containers.stream()
				.filter(DragAndDropContainer::isShowing)
				.filter(c->{
					// The visible rectangle is in the container's own coordinates, so it is
					// shifted by the container's screen location before testing the screen point.
					Point l = c.getLocationOnScreen();
					Rectangle r = c.getVisibleRect();
					r.translate((int)l.getX(), (int)l.getY());
					return r.contains(p);
				}).findFirst().orElse(null);
	}

	public void resourceDragged(RotaVisit visit, MouseEvent e) {
		DragAndDropContainer c = getContainer(e.getLocationOnScreen());
		if(last!=null&&last!=c){
			last.resourceLeaving(Arrays.asList(visit), e);
		}
		last = c;
		if(c!=null)
			c.resourceDragged(Arrays.asList(visit), e);
	}

	public void resourceReleased(RotaVisit visit, MouseEvent e) {
		DragAndDropContainer c = getContainer(e.getLocationOnScreen());
		if(last!=null&&c!=null)
			c.resourceReleased(Arrays.asList(visit), e);
		// Clearing last ends the drag, so a later release without a new drag delivers nothing.
		last = null;
	}
}
