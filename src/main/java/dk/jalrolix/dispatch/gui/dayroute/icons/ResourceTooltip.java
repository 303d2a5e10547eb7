package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.JPopupMenu;

/**
 * Holds what a hovered icon offers: its type, its resource, and lazy suppliers for text, popup and
 * click.
 */
public class ResourceTooltip <R extends AbstractResource> {

	public enum Type { 
		Violation, Note, Lock, Info, RequestedTime, Constraint, Processing, 
		RefreshStatus, Video, TransportMode, TriagePlan, StashMode, VisitProfile, LocationRoom, BookedBy, Undefined, MasterSlave, Selection, Replan, Compact }

	private Type type;
	private R resource;
	private Supplier<String> textSupplier;
	private Supplier<JPopupMenu> popupSupplier;
	private Supplier<Boolean> clicked;

	public interface ResourceTooltipProvider<R extends AbstractResource> {
		ResourceTooltip<R> getTooltip(MouseEvent event);
	}
	
	public ResourceTooltip(Type type, R resource, Supplier<String> textSupplier, Supplier<JPopupMenu> popupSupplier, Supplier<Boolean> clicked) {
		this.type = type;
		this.resource = resource;
		this.textSupplier = textSupplier;
		this.popupSupplier = popupSupplier;
		this.clicked = clicked;
	}

	public Type getType() {
		return type;
	}	

	public R getResource() {
		return resource;
	}

	public String getText() {
		// Text is fetched through WebClient.requestSwingAsync, with "henter..." passed as the
		// fallback value.
		return WebClient.requestSwingAsync(() -> textSupplier.get(), "henter...");
	}


	public JPopupMenu getPopup() {
		return popupSupplier.get();
	}


	/**
	 * Returns the supplier itself; the click action runs only when the caller calls get().
	 */
	public Supplier<Boolean> clicked() {
		return clicked;
	}

}
