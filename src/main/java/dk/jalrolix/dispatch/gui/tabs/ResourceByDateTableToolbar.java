package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.attributes.AttributeDate;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.version.AbstractResource;

import java.awt.Dimension;
import java.time.LocalDate;

import javax.swing.JLabel;

/**
 * Abstract class for implementing resource management through date selection
 *
 * @param <R> Resource type
 */
abstract public  class ResourceByDateTableToolbar<R extends AbstractResource> extends ResourceTableToolbar<R>  {

    // Date selector properties
    protected JLabel dateSelectorLabel = new JLabel(getDefaultDateText() + ": ");
    /**
     * Field initializers run after the superclass constructor and before the constructor body
     * below.
     */
    protected AttributeDate dateSelector = new AttributeDate();

    protected JLabel dateSelectorToLabel;
    protected AttributeDate dateSelectorTo;

    /**
     * Constructor setting up UI elements.
     */
	public ResourceByDateTableToolbar(ResourceTable<R> table, ResourceTableModel<R> model, ServiceManager serviceManager) {
		super(table, model, serviceManager);

		// The listener is registered after the initial date is set, so the default date is never
		// passed to dateChanged.
		dateSelector.setDate(getDefaultDate());
		dateSelector.setPreferredSize(new Dimension(150,30));
		dateSelector.addDateChangeListener(this::dateChanged);

		// The to selector starts on getDefaultDateTo(), which is today unless overridden.
		dateSelectorToLabel = new JLabel(getDefaultDateToText() + ": ");
		dateSelectorTo = new AttributeDate();
		dateSelectorTo.setDate(getDefaultDateTo());
		dateSelectorTo.setPreferredSize(new Dimension(150,30));
		dateSelectorTo.addDateChangeListener(this::dateToChanged);
	}

	//Built in functionality
	protected String getDefaultDateText() {
	    // This is called from a field initializer before subclass constructors run, so overrides
	    // must not use subclass fields. A null getDefaultDateTo gives the "Date" label instead of
	    // "From".
	    return  getDefaultDateTo()!= null ? GuiConstants.from() : GuiConstants.date(); // "From" else "Date"
    }

	protected String getDefaultDateToText() {
	    return GuiConstants.to();
    }

    protected LocalDate getDefaultDate() {
        return LocalDate.now();
    }

    /**
     * Returning null switches the first label to the single-date text.
     */
    protected LocalDate getDefaultDateTo() {
        return LocalDate.now();
    }

	//Functionality for subclasses to implement
	protected abstract void dateChanged(LocalDate date) ;
	/**
	 * Ignored by default. Subclasses that use the end date override this.
	 */
	protected void dateToChanged(LocalDate date) {};
	
}
