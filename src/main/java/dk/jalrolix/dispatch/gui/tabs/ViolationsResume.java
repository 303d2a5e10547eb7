/*
 * Shows violations on service visits only, over the next 56 days from today. A background thread
 * waits for the service manager to come online and then applies the personal visit filter once.
 * The toolbar has filter and report controls but no report or export buttons.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.validation.Violation;

import java.time.LocalDate;
import java.util.List;

public class ViolationsResume extends ResourceTableToolbar<Violation> {
	
	public ViolationsResume(ResourceTable<Violation> table, ViolationTableModel violationTableModel,
                            ServiceManager serviceManager) {
		super(table, violationTableModel, serviceManager);
		setComponentList(List.of(filterLabel, filterText, reportLable, reportCombo));
		new Thread() {
            @Override
			public void run() {
				// The loop polls every five seconds. An interrupt is printed and the wait goes on.
				while (!serviceManager.isOnline()) {
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
                violationTableModel.applyPersonalVisitFilter(LocalDate.now(), LocalDate.now().plusDays(56));
			}
		}.start();
	}
}
