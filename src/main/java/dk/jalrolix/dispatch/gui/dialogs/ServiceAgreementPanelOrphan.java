/*
 * Concrete agreement form built in init on a GridBagLayout, with labels on row 0 and matching
 * fields on row 2. Optional rows for delivery group, agreed timeframe and employee count are
 * included only when the customer, settings or caller call for them. One checkbox per DayOfWeek
 * lives in dayMapping, and a label panel above them describes how days are read for the current
 * frequency kind. getHours pairs the checked days with a single When taken from the agreed-time
 * field, the delivery group or an 8:00 default. Validation adds agreed-time, delivery-group and
 * at-least-one-day checks and reruns when the frequency or a day checkbox changes.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.Release;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroup;
import dk.jalrolix.dispatch.deliverygroup.DeliveryGroupUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeHours;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitFrequency;
import dk.jalrolix.dispatch.gui.combobox.DeliveryGroupComboBox;
import dk.jalrolix.dispatch.gui.combobox.ResourceComboBox;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.time.DayOfWeek;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.When;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Represents a ServiceAgreement panel.
 *
 *
 */
public class ServiceAgreementPanelOrphan extends ServiceAgreementPanelAbstract
{

	/**
	 * Filled by setupDayPanel with an entry for every DayOfWeek, all initially checked. getHours,
	 * setHours and the validation look up each day without null checks.
	 */
	protected Map< DayOfWeek, JCheckBox > dayMapping = new EnumMap<>( DayOfWeek.class );

	protected JPanel dayLabelPanel;
	protected JLabel dayLabelMultiple;
	protected JLabel dayLabelOnce;
	protected JLabel dayLabelOnly;
	protected JLabel dayLabelUnselected;
	protected AttributeHours agreedTime;
	private ServiceManager serviceManager;
	private DeliveryGroupComboBox deliveryGroupCombo;
	/**
	 * Decides whether the agreed-time row is shown for non-internal customers, whether it is
	 * validated, and whether its value outranks the delivery group's time in getHours.
	 */
	private boolean editAgreedWhen() {
		return this.serviceManager.isGuiPropertyEnabled("editServiceAgreementHours", false)
				|| Release.getVariant() == Release.Variant.PlanAPrivat;
	}

	public ServiceAgreementPanelOrphan( final ServiceManager serviceManager, final Customer customer )
	{
		this( serviceManager, customer, false );
	}

	public ServiceAgreementPanelOrphan( final ServiceManager serviceManager, final ServiceAgreement serviceAgreement )
	{
		this( serviceManager, serviceAgreement, false );
	}

	/**
	 * Constructs a ServiceAgreementPanel with default values.
	 *
	 * @param enableTwinVisits
	 */
	public ServiceAgreementPanelOrphan( final ServiceManager serviceManager, final Customer customer, boolean enableTwinVisits )
	{
		// Leaves sa null, so init falls back to its default frequency and treats the agreement as
		// non-supporting.
		super();

		// The day labels and serviceManager must be set before init, because setupDayLabelPanel,
		// editAgreedWhen and getDeliveryGroupCombo use them.
		this.dayLabelMultiple = new JLabel( GuiConstants.ecdMultpleDaysInWeek() );
		this.dayLabelOnce = new JLabel( GuiConstants.ecdOneDayWeek() );
		this.dayLabelOnly = new JLabel( GuiConstants.ecdOnlySelecedDays() );
		this.dayLabelUnselected = new JLabel( "-" );
		this.serviceManager = serviceManager;

		// New agreements are always editable.
		init( customer, null, true, enableTwinVisits );
		this.durationField.setDuration( 0 );
		// 8*60 is 480 for both ends, the same 8:00 value getHours falls back to.
		this.agreedTime.setHours( new When( 8 * 60, 8 * 60 ) );
		// Replaces the EveryNthDay placeholder chosen in init and refreshes the day labels.
		this.setVisitFrequency( new VisitFrequencyImpl( VisitFrequency.Kind.EveryNthWeek, 1, 7, 0 ) );
	}

	/**
	 * Constructs a ServiceAgreementPanel based on the ServiceAgreement.
	 *
	 * @param serviceAgreement
	 * @param enableTwinVisits
	 */
	public ServiceAgreementPanelOrphan( final ServiceManager serviceManager, final ServiceAgreement serviceAgreement, final boolean enableTwinVisits )
	{
		// The base constructor stores the agreement in sa before init runs, so init's frequency
		// and supporting checks can see it.
		super( serviceAgreement );
		this.dayLabelMultiple = new JLabel( GuiConstants.ecdMultpleDaysInWeek() );
		this.dayLabelOnce = new JLabel( GuiConstants.ecdOneDayWeek() );
		this.dayLabelOnly = new JLabel( GuiConstants.ecdOnlySelecedDays() );
		this.dayLabelUnselected = new JLabel( "-" );
		this.serviceManager = serviceManager;
		// Inactive agreements get their direct child components disabled.
		init( serviceAgreement.getCustomer(), serviceAgreement, serviceAgreement.isActive(), enableTwinVisits );
		this.durationField.setDuration( sa.getDuration() );
		// Unchecks days with no hours, overriding the all-checked default from setupDayPanel.
		this.setHours( serviceAgreement.getVisitHours() );
		this.setVisitFrequency( serviceAgreement.getVisitFrequency() );
	}

	/**
	 * Initialize the ServiceAgrementPanel.
	 *
	 * @param customer
	 * @param serviceAgreement
	 * @param editable
	 * @param enableTwinVisits
	 */
	private void init( final Customer customer, final ServiceAgreement serviceAgreement, final boolean editable, final boolean enableTwinVisits )
	{
		// Replaces the SpringLayout the base constructor installed.
		this.setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		// -1 is GridBagConstraints.RELATIVE, so each component goes right after the previous one
		// in the same row. The negative bottom inset pulls the two rows closer.
		c.gridx = -1;
		c.insets = new Insets( 0, 5 , -5, 10);
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.gridy = 0;

		// Both panels must exist before they are queued below; setupDayPanel also fills
		// dayMapping.
		setupDayLabelPanel();
		setupDayPanel();

		List< Component > labels = new LinkedList<>();
		List< Component > fields = new LinkedList<>();

		this.visitFrequencyField = new AttributeVisitFrequency( true, false );
		this.visitFrequencyField
				.setVisitFrequency( sa != null ? sa.getVisitFrequency()
						: new VisitFrequencyImpl( VisitFrequency.Kind.EveryNthDay, 1 ) );
		// Reacting only to SELECTED avoids a second refresh for the DESELECTED event of the
		// previous item.
		this.visitFrequencyField.addFrequencyChangedListener( event -> {
			if ( ItemEvent.SELECTED == event.getStateChange() )
			{
				updateDayLabelPanel();

			}
		} );
		// Rerunning validation here refreshes the day panel's red marking; the boolean result is
		// discarded.
		this.visitFrequencyField.addUpdateListener( () -> this.isInputValid() );
		// Created before the delivery-group combo because that combo's action listener writes to
		// agreedTime.
		this.agreedTime = new AttributeHours();

		JLabel typeLabel = new JLabel( GuiConstants.frequency() );

		// Labels and fields are queued in matching order so each label sits above its field in the
		// same column.
		labels.add( this.durationLabel );
		fields.add( this.durationField );
		labels.add( typeLabel );
		fields.add( this.visitFrequencyField );
		labels.add( this.dayLabelPanel );
		fields.add( this.dayPanel );

		deliveryGroupCombo = getDeliveryGroupCombo(customer, serviceAgreement);
		// The delivery-group row appears only when the combo has resources. Otherwise the combo is
		// not shown but still allows a null selection, since validation and getDeliveryGroup
		// consult it either way.
		if ( ! deliveryGroupCombo.getResources( true ).isEmpty() ) {
			labels.add( new JLabel(GuiConstants.deliveryGroup()) );
			JPanel p = new JPanel( new BorderLayout() );
			p.add( deliveryGroupCombo, BorderLayout.CENTER );
			fields.add(p);
		} else {
			deliveryGroupCombo.allowNullSelection();
		}

		// The agreed-timeframe row is shown for internal customers or when editAgreedWhen is true.
		if ( customer.getType() == Customer.Type.Internal || editAgreedWhen() )
		{
			labels.add( new JLabel( GuiConstants.ecdAgreedTimeframe() ) );
			fields.add( this.agreedTime );
		}

		if ( enableTwinVisits )
		{
			labels.add( new JLabel( GuiConstants.ecdRequiredNumberOfEmployees() ) );
			fields.add( this.requiredNumberOfEmployees );
		}

		labels.forEach( comp -> this.add( comp, c ) );
		c.weightx = 1.0;
		labels.add( new JLabel() );
		c.weightx = 0.0;
		// Fields go on row 2, beneath the labels on row 0.
		c.gridy = 2;
		c.insets = new Insets( 0, 0, 0, 10 );
		fields.forEach( comp -> this.add( comp, c ) );
		c.weightx = 1.0;
		// this is to insert 'glue' so components are 'pushed' to start of the row
		this.add( new JLabel(), c );


		// Called after every component is added, so it reaches all of them and shrinks the direct
		// label fonts once.
		this.setEditable( editable );
		// For supporting agreements, disable editing of the schedule.
		if (ServiceRelationType.isSupporting(sa))
		{
			// Supporting agreements get their schedule controls disabled even when editable. The
			// checkboxes need their own loop because setEditable does not reach components inside
			// dayPanel.
			this.agreedTime.setEnabled(false);
			for (final JCheckBox cb: dayMapping.values()) cb.setEnabled(false);
			this.visitFrequencyField.setEnabled( false );
			this.requiredNumberOfEmployees.setEnabled( false );
		}
	}

	@SuppressWarnings( "unchecked" )
	private DeliveryGroupComboBox getDeliveryGroupCombo(Customer customer, ServiceAgreement serviceAgreement) {
		DeliveryGroupComboBox combo = new DeliveryGroupComboBox(serviceManager, false);
		combo.setCustomer(
				customer.getId()
		);
		// A "-" null option is offered only to internal customers or in the PlanAPrivat variant.
		if (customer.getType() == Customer.Type.Internal || Release.getVariant() == Release.Variant.PlanAPrivat) {
			combo.setNullText( "-" );
			combo.allowNullSelection();
		}

		// Selecting a group limits the agreed-time field to that group's time of day; clearing the
		// selection removes the limit.
		combo.addActionListener( (l) -> {
			DeliveryGroup group = combo.getSelectedResource();
			if ( group != null ) {
				agreedTime.setValidityInterval( List.of( group.getTimeOfDay() ) );
			} else {
				agreedTime.setValidityInterval( null );
			}
		} );

		// The listener is registered before this preselection, so any action event it fires
		// already applies the group's interval.
		if ( serviceAgreement != null )
			combo.setSelectedResource( DeliveryGroupUtil.getDeliveryGroupId( serviceAgreement ) );
		return combo;
	}

	public void setVisitFrequency(final VisitFrequency visitFrequency )
	{
		this.visitFrequencyField.setVisitFrequency( visitFrequency );
		// Keeps the day wording in step with every programmatic frequency change.
		updateDayLabelPanel();
	}

	/**
	 * Set the service days visible on the panel.
	 * <p>
	 * If no properties for the hours are present, set the checkbox to false.
	 *
	 * @param hours
	 */
	private void setHours( final Hours hours )
	{
		// A null Hours leaves every day checked and the agreed time unchanged.
		if (hours != null && dayMapping != null)
		{
		    for (final DayOfWeek day : DayOfWeek.values()) {
				// A day whose hour list is null or empty is unchecked. For example, hours only on
				// Monday and Wednesday leave exactly those two boxes checked.
				List<When> list = hours.getHours( day );
				if ( list != null && !list.isEmpty() ) {
					this.dayMapping.get( day ).setSelected( true );
				} else {
					this.dayMapping.get( day ).setSelected( false );
				}
			}
			//FIXME are we ever using a list of When?
			this.agreedTime.setHours( hours.getDefaultHours() );
		}
	}

	/**
	 * Daily every 1 shows the multiple-days label, and Daily every 3 shows the only-selected-days
	 * label. Any other kind shows the once-a-week label. A null frequency leaves the labels as
	 * they were.
	 */
	protected void updateDayLabelPanel()
	{
		VisitFrequency f = visitFrequencyField.getVisitFrequencyNoValidytyCheck();

		if ( f != null )
		{
			dayLabelUnselected.setVisible( false );
			switch ( f.getKind() )
			{
			case Daily:
				dayLabelOnce.setVisible( false );
				dayLabelMultiple.setVisible( f.every() == 1 );
				dayLabelOnly.setVisible( f.every() != 1 );
				break;
			default:
				dayLabelMultiple.setVisible( false );
				dayLabelOnly.setVisible( false );
				dayLabelOnce.setVisible( true );
				break;
			}
		}

		dayLabelPanel.invalidate();
		this.invalidate();
	}

	protected void setupDayLabelPanel()
	{
		//create panel for labels
		JPanel p = new JPanel( new FlowLayout( FlowLayout.LEFT ) );

		setLabelFont( dayLabelMultiple );
		setLabelFont( dayLabelOnce );
		setLabelFont( dayLabelOnly );
		p.add( dayLabelUnselected );
		p.add( dayLabelMultiple );
		p.add( dayLabelOnce );
		p.add( dayLabelOnly );
		// Only the "-" placeholder is visible until a frequency is first applied.
		dayLabelMultiple.setVisible( false );
		dayLabelOnce.setVisible( false );
		dayLabelOnly.setVisible( false );

		dayLabelPanel = p;
	}

	protected void setupDayPanel()
	{
		// The checkboxes fill the first grid row and the abbreviated day names the second.
		// makeCompactGrid therefore gets 2 rows and half the component count as columns, one
		// column per day.
		JPanel p = new JPanel( new SpringLayout() );
		for ( DayOfWeek day : DayOfWeek.values() )
		{
			JCheckBox dayCheckBox = new JCheckBox();
			dayCheckBox.addActionListener(e -> this.isInputValid());
			// Every day starts checked, so a new agreement covers all days until the user unchecks
			// some.
			dayCheckBox.setSelected( true );
			this.dayMapping.put( day, dayCheckBox );
			p.add( dayCheckBox );
		}
		for ( DayOfWeek day : DayOfWeek.values() )
		{

			JLabel dayLabel = new JLabel( LocaleTerms.getAbbreviatedDayName( day ) );
			ServiceAgreementPanelAbstract.setLabelFont( dayLabel );
			p.add( dayLabel );
		}
		SpringUtilities.makeCompactGrid( p, 2, p.getComponentCount() / 2, 2, 2, 2, 2 );

		dayPanel = p;
	}

	@Override
	protected String getDeliveryGroup() {
		return myGetDeliveryGroup().map( dg -> dg.getId() ).orElse( null );
	}

	/**
	 * Empty when the combo has not been created yet or nothing is selected.
	 */
	private Optional<DeliveryGroup> myGetDeliveryGroup() {
		var resources = Optional.ofNullable(deliveryGroupCombo)
				.map(ResourceComboBox::getSelectedResource)
				.map( Optional::ofNullable ).orElse(Optional.empty());

		return resources;
	}

	@Override
	protected Hours getHours()
	{
		When agreedHours;
		// With editAgreedWhen true, an explicit agreed time wins over the group's time, with 8:00
		// as the last resort. Otherwise a selected group's time wins, and the field's value,
		// possibly null, is used only without a group.
		if (editAgreedWhen()) {
			// first check the attribute for an explicit time, otherwise check the deliverygroup
			// default to 8:00 if nothing
			agreedHours = Optional.ofNullable( agreedTime.getHours() )
					.or( () -> myGetDeliveryGroup().map( DeliveryGroup::getTimeOfDay ) )
					.orElse( new When(8*60, 8*60) );
		} else {
			// only use the deliverygroup time, if present
			agreedHours = myGetDeliveryGroup()
					.map( DeliveryGroup::getTimeOfDay )
					.orElse( agreedTime.getHours() );
		}

		Hours hours = new Hours();

		for ( DayOfWeek day : DayOfWeek.values() )
		{
			JCheckBox dayCheckbox = this.dayMapping.get( day );
			// A hidden day panel means all days get hours. Each day receives a list holding the
			// same When.
			if ( !dayPanel.isVisible() || dayCheckbox.isSelected() )
			{
				hours.setHours( day, Arrays.asList( agreedHours ) );
			}
		}
		return hours;
	}

	@Override
	public boolean isInputValid()
	{
		// The base check also sets the frequency's count pattern from getHours.
		boolean ok = super.isInputValid();
		// The agreed time is checked only when editAgreedWhen allows editing it.
		ok &= !editAgreedWhen() || agreedTime.isInputValid();
		ok &= deliveryGroupCombo.isInputValid();

		// at least one day selected
		boolean daySelected =
				this.dayMapping.values().stream().anyMatch( AbstractButton::isSelected );
		ok &= daySelected;

		// mark the day panel red when no day is selected
		if(!parseMininumDaySelection()){
			ok = false;
			// Marks the day panel red while no day is checked and restores the panel's own
			// background once one is.
			this.dayPanel.setBackground( Color.RED );
		}else{
			this.dayPanel.setBackground( this.getBackground() );
		}

		return ok;
	}

	/**
	 * Counts checked boxes across all days, whether or not the day panel is visible, and succeeds
	 * when at least one is checked.
	 */
	private boolean parseMininumDaySelection(){
		int numberOfDaysSelected = 0;
		for (DayOfWeek day : DayOfWeek.values()) {
			JCheckBox dayCheckbox = this.dayMapping.get(day);
			if ( dayCheckbox.isSelected() )
				numberOfDaysSelected++;
		}
		return numberOfDaysSelected != 0;
	}
}
