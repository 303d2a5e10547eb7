/*
 * Builds one labelled duration field per part of the day (all day, day, evening, night) and turns
 * the entered values back into time slots through DayTimeIntervalUtil. Both constructors set
 * dayTimeIntervalUtil before calling init, which needs it for the parts of the day; the
 * agreement-based constructor seeds the fields from the agreement's existing slots. getDuration
 * and setProperties rebuild the slots from the fields on every call, and change and validity
 * checks are taken over all fields.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.DayTimeInterval;
import dk.jalrolix.dispatch.admin.DayTimeIntervalUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.attributes.AttributeDurationField;
import dk.jalrolix.dispatch.gui.attributes.AttributeVisitFrequency;
import dk.jalrolix.dispatch.time.Hours;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JLabel;

/**
 * Represents the panel of a parent service agreement (a grant): the minutes granted per week in
 * each part of the day, kept in the agreement's time slots. The deliveries themselves are its
 * child agreements.
 */
public class ServiceAgreementPanelParent extends ServiceAgreementPanelAbstract
{
	private static final long serialVersionUID = 1L;

	private final DayTimeIntervalUtil dayTimeIntervalUtil;

	/**
	 * One duration field per part of the day, in the order shown.
	 */
	private final Map< PartOfDay, AttributeDurationField > slotFields = new LinkedHashMap<>();

	/**
	 * Constructs a panel for a new parent agreement.
	 */
	public ServiceAgreementPanelParent( final boolean editable, final DayTimeIntervalUtil dayTimeIntervalUtil )
	{
		super();
		this.dayTimeIntervalUtil = dayTimeIntervalUtil;
		// init reads dayTimeIntervalUtil, so it is called only after the field is assigned; a new
		// agreement starts with an empty slot list, which leaves every field blank.
		init( new LinkedList<>(), editable );
	}

	/**
	 * Constructs a panel showing the parent agreement.
	 */
	public ServiceAgreementPanelParent( final ServiceAgreement serviceAgreement, final boolean editable, final DayTimeIntervalUtil dayTimeIntervalUtil )
	{
		super( serviceAgreement );
		this.dayTimeIntervalUtil = dayTimeIntervalUtil;
		// The existing slots, fetched with the flag true, fill the fields whose part of the day
		// has a slot with the same id.
		init( dayTimeIntervalUtil.getTimeSlots( serviceAgreement, true ), editable );
	}

	private void init( final List< DayTimeInterval > slots, final boolean editable )
	{
		// A parent plans by time slots: every week, with no fixed count of visits.
		this.visitFrequencyField = new AttributeVisitFrequency( true, false );
		// sa is null for a new agreement, which then gets the EveryNthWeek frequency built here
		// instead of one read from the agreement.
		this.visitFrequencyField.setVisitFrequency( sa != null ? sa.getVisitFrequency()
				: new VisitFrequencyImpl( VisitFrequency.Kind.EveryNthWeek, 1, 0, 0 ) );

		this.setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 2, 5, 2, 10 );
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		// The order of this list is the row order on screen and, through the LinkedHashMap, the
		// order in which slotFields is walked.
		List< PartOfDay > parts = List.of( dayTimeIntervalUtil.getAllDay(), dayTimeIntervalUtil.getDay(),
				dayTimeIntervalUtil.getEvening(), dayTimeIntervalUtil.getNight() );
		for ( PartOfDay part : parts )
		{
			AttributeDurationField field = new AttributeDurationField();
			// A part with no slot of its id keeps an empty field; if ids repeat, only the first
			// matching slot is used.
			slots.stream().filter( s -> s.getId().equals( part.getId() ) ).findFirst()
					.ifPresent( s -> field.setDuration( s.getDuration() ) );
			slotFields.put( part, field );
			c.gridx = 0;
			this.add( new JLabel( part.getName() ), c );
			c.gridx = 1;
			this.add( field, c );
			// Each part gets its own row, with the label in column 0 and the field in column 1.
			c.gridy++;
		}
		setEditable( editable );
	}

	/**
	 * The time slots with a duration entered, keyed by part of the day.
	 */
	private List< DayTimeInterval > getTimeSlots()
	{
		// Only durations above zero are kept, as strings keyed by part id and sorted by id in the
		// TreeMap. For example, day 60 and evening 0 give a map holding only the day id mapped to
		// "60".
		Map< String, String > durations = new TreeMap<>();
		slotFields.forEach( ( part, field ) -> {
			Integer duration = field.getDuration();
			if ( duration != null && duration > 0 )
				durations.put( part.getId(), duration.toString() );
		} );
		return dayTimeIntervalUtil.updateTimeSlots( durations, Map.of() );
	}

	@Override
	protected Hours getHours()
	{
		// A new agreement has no visit hours, so an empty Hours is returned instead of null.
		return sa != null ? sa.getVisitHours() : new Hours();
	}

	@Override
	public int getDuration()
	{
		// Computed from the current field values on every call, not from the agreement's saved
		// slots.
		return DayTimeIntervalUtil.getDuration( getTimeSlots() );
	}

	@Override
	public void setProperties( final Map< String, String > prop )
	{
		// The slots are built from the fields, so the entered values, not the agreement's saved
		// slots, go into prop.
		DayTimeIntervalUtil.setTimeSlot( prop, getTimeSlots() );
	}

	@Override
	public boolean hasInputChanged()
	{
		// True as soon as any one field reports a change.
		return slotFields.values().stream().anyMatch( AttributeDurationField::hasInputChanged );
	}

	@Override
	public boolean isInputValid()
	{
		// Every field must report valid input for the panel to be valid.
		return slotFields.values().stream().allMatch( AttributeDurationField::isInputValid );
	}
}
