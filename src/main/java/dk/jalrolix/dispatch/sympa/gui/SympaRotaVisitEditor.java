/*
 * Cut-down rota visit editor: after the base class sets up a visit, the ad hoc description,
 * frequency, duration, time, selection and deviation controls are removed and the rest is laid out
 * in one row.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.gui.rota.RotaVisitEditor;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.WhenDate;

import java.awt.event.ActionListener;

public class SympaRotaVisitEditor extends RotaVisitEditor {

	public SympaRotaVisitEditor(ServiceManager serviceManager,
			WhenDate suggestedWhen) {
		super(serviceManager, suggestedWhen);
	}

	@Override
	public void setupRotaVisit(VisitFrequency freq, RotaVisit visit,
			ServiceAgreement sa, boolean editVisitMode,
			ActionListener seperationListener) {
		super.setupRotaVisit(freq, visit, sa, editVisitMode,
				seperationListener);
		// Removal follows the base setup so the controls it placed are gone before the grid is
		// rebuilt.
		remove(adHocDescLabel);
		remove(adHocDescription);
		remove(frequency);
		remove(duration);
		remove(time);
		remove(selected);
		remove(deviations);
		// One row with as many columns as components remain, and 5-pixel margins and gaps.
		SpringUtilities.makeCompactGrid(this, 1, getComponentCount(), 5, 5, 5, 5);
	}

}
