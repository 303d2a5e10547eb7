/*
 * Child-agreement version of the orphan panel. For an existing agreement it keeps the agreed time
 * editable, shows the multiple-days wording, and drops the duration controls when no duration is
 * set. Its day-label refresh only shows or hides the day checkboxes by frequency kind. It leaves
 * the individual wording labels as the parent set them.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.VisitFrequency;

public class ServiceAgreementPanelChild extends ServiceAgreementPanelOrphan
{
	public ServiceAgreementPanelChild(ServiceManager serviceManager, Customer customer)
	{
		this(serviceManager, customer, false);
	}

	public ServiceAgreementPanelChild(ServiceManager serviceManager, ServiceAgreement serviceAgreement)
	{
		this(serviceManager, serviceAgreement, false);
	}

	public ServiceAgreementPanelChild(ServiceManager serviceManager, Customer customer, boolean enableTwinVisits )
	{
		super(serviceManager, customer, enableTwinVisits);
	}

	public ServiceAgreementPanelChild( ServiceManager serviceManager, ServiceAgreement serviceAgreement, boolean enableTwinVisits )
	{
		super( serviceManager, serviceAgreement, enableTwinVisits );
		// Runs after the parent constructor has finished init, so these settings override whatever
		// init applied.
		agreedTime.setEditable( true );
		this.dayLabelMultiple.setVisible(true);

		// Hide the duration field when no duration is set
		if (this.durationField.getDuration() == null || this.durationField.getDuration() == 0) {
			// Only the existing-agreement constructor removes these; panels built for a customer
			// keep the duration row.
			this.remove(this.durationLabel);
			this.remove(this.durationField);
		}
	}

	/**
	 * The parent constructor calls updateDayLabelPanel through setVisitFrequency, so this override
	 * already runs during construction.
	 */
	@Override
	protected void updateDayLabelPanel() {
		VisitFrequency f = visitFrequencyField.getVisitFrequencyNoValidytyCheck();

		if ( f != null )
		{
			dayLabelUnselected.setVisible( false );
			// For any other kind the checkboxes are hidden, and the parent's getHours then assigns
			// hours to every day whatever the boxes show.
			if ( f.getKind() != VisitFrequency.Kind.Daily && f.getKind() != VisitFrequency.Kind.EveryNthWeek )
			{
				dayLabelPanel.setVisible( false );
				dayPanel.setVisible( false );
			}
			else
			{
				dayLabelPanel.setVisible( true );
				dayPanel.setVisible( true );
			}
		}
		// Reached even for a null frequency, in which case nothing changes visibly and only a
		// relayout is requested.
		dayLabelPanel.invalidate();
		this.invalidate();
	}
}
