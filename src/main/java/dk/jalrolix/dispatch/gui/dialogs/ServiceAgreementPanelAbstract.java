/*
 * Base Swing panel for editing a service agreement's duration, visit frequency, visit hours,
 * delivery group and required employee count. Subclasses must assign visitFrequencyField and
 * dayPanel and implement getHours; hasInputChanged, isInputValid and getVisitFrequency read
 * visitFrequencyField, which this class never assigns. hasInputChanged compares the panel's
 * current values against the stored agreement. setEditable switches every direct child component
 * on or off.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitFrequency;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.VisitFrequency;

import java.awt.Font;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Represents a ServiceAgreement panel.
 *
 *
 */
public abstract class ServiceAgreementPanelAbstract extends JPanel
{
	
	protected static final long serialVersionUID = 1L;
	protected JLabel durationLabel;
	protected AttributeDurationField durationField;
	protected AttributeVisitFrequency visitFrequencyField;
	/**
	 * Stays null when the panel is built for a new agreement, which makes hasInputChanged always
	 * false.
	 */
	protected ServiceAgreement sa;

	protected JComboBox<Integer> requiredNumberOfEmployees;

	protected JPanel dayPanel;

	/**
	 * Preselected employee count when no agreement supplies one.
	 */
	private static final int DefaultRequiredNumberOfEmployees = 1;

	public ServiceAgreementPanelAbstract()
	{
		super( new SpringLayout() );
		durationLabel = new JLabel( GuiConstants.capitalize( GuiConstants.minutes() ) );
		durationField = new AttributeDurationField();
		this.setRequiredEmployees( DefaultRequiredNumberOfEmployees );

	}

	public ServiceAgreementPanelAbstract( final ServiceAgreement serviceAgreement )
	{
		super( new SpringLayout() );

		this.durationLabel = new JLabel( GuiConstants.capitalize( GuiConstants.minutes() ) );
		this.durationField = new AttributeDurationField();
		this.sa = serviceAgreement;
		// The agreement must be non-null here, because its employee count is read immediately.
		this.setRequiredEmployees( serviceAgreement.getRequiredEmployees() );
	}

	protected abstract Hours getHours();

	protected String getDeliveryGroup() {
		return null;
	}

	/**
	 * Each call replaces the combo box with a new one offering only 1 and 2. Any value above 1
	 * selects 2, and anything else, including 0 or a negative number, selects 1. For example, 3
	 * selects index 1, so the combo shows 2.
	 */
	protected void setRequiredEmployees( final int requiredEmployees )
	{
		Integer[] requiredNumberOfEmployeesList = new Integer[] { 1, 2 };
		this.requiredNumberOfEmployees = new JComboBox<>( requiredNumberOfEmployeesList );
		this.requiredNumberOfEmployees.setSelectedIndex( (requiredEmployees > 1) ? 1 : 0 );
	}

	/**
	 * Check if the user has made changes to the panel.
	 *
	 * @return the answer
	 */
	public boolean hasInputChanged()
	{
		// Only active agreements are compared; inactive or absent agreements report no change.
		if ( this.sa != null && sa.isActive() )
		{
			VisitFrequency freq = this.getVisitFrequency();
			Hours hours = this.getHours();
			int emp = this.getRequiredEmployees();
			String deliveryGroup = getDeliveryGroup();
			// Objects.equals treats a null delivery group on both sides as unchanged.
			return !this.sa.getVisitFrequency().equals( freq ) || this.sa.getRequiredEmployees() != emp
					|| !this.sa.getVisitHours().equals( hours )
					|| durationField.hasInputChanged()
					|| ! Objects.equals(deliveryGroup, DeliveryGroupUtil.getDeliveryGroupId(sa));
		}
		return false;
	}

	/**
	 * Validates the input from the user.
	 *
	 * @return whether valid
	 */
	public boolean isInputValid()
	{
		// The pattern is reset to -1 on every call so a value set by an earlier validation does
		// not linger. It is set again only for EveryNthWeek with a count above 1, to the number of
		// days getHours returns; three checked days give 3.
		this.visitFrequencyField.setCountPattern( -1 );
		if ( visitFrequencyField.getKind() == VisitFrequency.Kind.EveryNthWeek && visitFrequencyField.getCount() > 1 )
		{
			//We ensure day group and daily group correspondence
			this.visitFrequencyField.setCountPattern( getHours().getDays().size() );
		}
		return durationField.isInputValid() && visitFrequencyField.isInputValid();
	}

	/**
	 * Gets the number of minutes per visit.
	 *
	 * @return
	 */
	public int getDuration()
	{
		// A null duration is reported as 0.
		return durationField.getDuration() != null ? durationField.getDuration() : 0;
	}

	/**
	 * Register new service properties from panel.
	 *
	 * @param prop
	 */
	public void setProperties( final Map<String, String> prop )
	{
	}

	/**
	 * Returns the number of employees required for completing the service.
	 * @return number of employees
	 */
	public int getRequiredEmployees()
	{
		// Relies on setRequiredEmployees having selected an item, so this returns 1 or 2.
		String requiredEmployees = this.requiredNumberOfEmployees.getSelectedItem().toString();
		return Integer.parseInt( requiredEmployees );
	}

	/**
	 * Returns the VisitFrequency for the ServiceAgreement.
	 *
	 * @return VisitFrequency
	 */
	public VisitFrequency getVisitFrequency()
	{
		return this.visitFrequencyField.getVisitFrequency();
	}

	/**
	 * Make the agreement editable for the user.
	 *
	 * @param editable
	 */
	public void setEditable( final boolean editable )
	{
		// Only direct children are touched, so components nested in child panels keep their own
		// state. Each call shrinks direct JLabel fonts again, so repeated calls make them smaller
		// each time.
		Stream.of( this.getComponents() ).forEach( c -> {
			if ( c instanceof JLabel )
				setLabelFont( (JLabel) c );
			c.setEnabled( editable );
		});
	}

	public static void setLabelFont( JLabel l )
	{
		Font f = l.getFont();
		// Derives a plain font 2 points smaller; a 12-point label becomes 10-point.
		l.setFont( f.deriveFont( Font.PLAIN, f.getSize() - 2 ) );
	}

}
