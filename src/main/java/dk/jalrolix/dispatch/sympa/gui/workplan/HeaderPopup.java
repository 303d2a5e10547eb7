/*
 * Builds the right-click menu for a route header in the work plan. The first item opens the
 * employee dialog for the route's default employee and appears only when the route has one. A
 * submenu steps the header font size stored by HeaderPainter up or down by one.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.dialogs.EmployeeDialog;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.route.Route;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class HeaderPopup {

	private ServiceManager serviceManager;


	public HeaderPopup(ServiceManager serviceManager, ResourceStateController resourceStateController){
		this.serviceManager=serviceManager;
	}


	/**
	 * Create and get a popup menu for the route summery in the workplan view.
	 * @param r - The route to base the menu on
	 * @param owner - The parent component for the menu
	 * @return the popup menu
	 */
	public JPopupMenu getStatusPopup(Route r,JComponent owner) {
		// A new menu is built on every call, so its listeners capture this route and owner.
		JPopupMenu popup = new JPopupMenu();

		// Routes without a default employee get no employee item.
		if (r.getDefaultEmployee()!=null){
			JMenuItem menuItem = new JMenuItem("Åben stamblad for medarbejder");
			menuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// The employee is looked up when the item is clicked, not when the menu is
					// built.
					Employee e = serviceManager.getEmployeeService().getResource(r.getDefaultEmployee());
					new EmployeeDialog(owner, serviceManager, e );
				}
			});
			popup.add(menuItem);
		}
		JMenu submenu = new JMenu("Skriftstørrelse");
		JMenuItem menuItem = new JMenuItem("Større");
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Reads the stored size, adds one and writes it back. HeaderPainter clamps the
				// stored value to 5..20, so at 20 this item leaves the size at 20.
				HeaderPainter.setHeaderFontSize(HeaderPainter.getHeaderFontSize()+1);	
			}
		});
		submenu.add(menuItem);

		menuItem = new JMenuItem("Mindre");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Same read-modify-write with minus one; at 5 the clamp keeps the size at 5.
				HeaderPainter.setHeaderFontSize(HeaderPainter.getHeaderFontSize()-1);
			}
		});
		submenu.add(menuItem);

		popup.add(submenu);


		return popup;

	}

}
