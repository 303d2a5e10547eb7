/*
 * The three geometry methods tell where the container is on screen and which part of it is
 * visible. The three resource methods take the dragged resources together with the mouse event of
 * each step: over, drop and leave.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * A place on screen that resources can be dragged over and dropped on. The location and visibility
 * methods share their signatures with javax.swing.JComponent, so a Swing component satisfies them
 * by inheritance.
 */
public interface DragAndDropContainer {

	/**
	 * java.awt.Component.getLocationOnScreen throws when the component is not showing, so this is
	 * worth checking first.
	 */
	public boolean isShowing();

	public Point getLocationOnScreen();

	public Rectangle getVisibleRect();

	/**
	 * The resources are dragged over this container.
	 */
	public void resourceDragged(List<? extends AbstractResource> resources, MouseEvent e);

	/**
	 * The resources are dropped on this container.
	 */
	public void resourceReleased(List<? extends AbstractResource> resources, MouseEvent e);

	/**
	 * The resources were dragged over this container and have now left it.
	 */
	public void resourceLeaving(List<? extends AbstractResource> resources, MouseEvent e);
}
