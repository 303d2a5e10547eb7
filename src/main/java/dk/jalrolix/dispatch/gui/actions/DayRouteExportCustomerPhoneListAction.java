/*
 * Exports the customers found on one or more day routes to a delimited text file through the
 * customer factory's "phonelist" report. The single-header performAction wraps the header in a
 * list and uses the list variant. That variant collects unique customers and passes them to the
 * static exportResources, which the employee phone-list action also calls. exportResources asks
 * for a save location, then writes a row of translated column names and one row per resource.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.TentativeFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DayRouteExportCustomerPhoneListAction extends AbstractAction<DayRouteHeader> {

	public final static String ID = "dayRouteExportCustomerPhoneListAction";
	private final static String REPORT_ID = "phonelist";

	public DayRouteExportCustomerPhoneListAction(ServiceManager sm) {
		super(ID, sm);
		setMultiResourceActionAllowed(true);
	}

	@Override
	public void performAction(DayRouteHeader resource, JComponent component, LocalDate day) {
		performAction(List.of(resource), component, day);
	}
	
	@Override
	public boolean isEligible(DayRouteHeader r, LocalDate day) {
		// Eligibility ignores the header and day. The action is offered only when the customer
		// report exists, because exportResources reads its attributes.
		return sm.getFactory(Customer.class).getReport(REPORT_ID) != null;
	}
	
	@Override
	public void performAction(List<DayRouteHeader> resources, JComponent component, LocalDate day) {
		
		// The "fullName@id" key merges a customer who appears on several routes into one row and
		// sorts the rows by name, so "Anna Berg@17" comes before "Bo Lund@3". The id suffix keeps
		// two customers with the same name apart.
		Map<String, Customer> customers = new TreeMap<String, Customer>(); // To avoid duplicates
		
		for (DayRouteHeader header : resources) {
			// Uses the header's date as both the start and end of the range and excludes tentative
			// entries. Deleted entries and customer ids the service cannot resolve are dropped.
			sm.getRouteCalendar().getResourcesBySource(Route.class, header.getRouteId(), header.getDate(), header.getDate(), TentativeFilter.exclude)
			.stream()
			.filter(v -> !v.isDeleted())
			.map(v -> sm.getCustomerService().getResource(v.getCustomerId()))
			.filter(Objects::nonNull)
			.forEach(c -> customers.put(c.getFullName() + "@" + c.getId(), c));
		}
		
		ResourceReport<Customer> report = sm.getFactory(Customer.class).getReport(REPORT_ID);
		exportResources(new LinkedList<>(customers.values()), report, sm);
		
	}
	
	public static <R extends AbstractResource> void exportResources(List<R> resources, ResourceReport<R> report, ServiceManager serviceManager) {
		
		// Each setting can be overridden by a GUI property; the defaults are tab, xls, Excel and
		// windows-1252.
		String separator = serviceManager.getGuiProperty("VALUE_SEPARATOR", "\t"); // Tab is default
		String fileExtension = serviceManager.getGuiProperty("REPORT_FILE_EXTENSION", "xls"); // Xls is default
		String reportReader = serviceManager.getGuiProperty("REPORT_READER", "Excel"); // Excel is default
		String encoding = serviceManager.getGuiProperty("ENCODING", "windows-1252" ); // Windows-1252 is default
		String dotExtension = "." + fileExtension;
		
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(new FileNameExtensionFilter(reportReader + " files", fileExtension));
		int returnVal = fc.showSaveDialog(null);
		File exportFile = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			exportFile = fc.getSelectedFile();
			// Appends the extension when it is missing, so "list" becomes "list.xls" in the same
			// folder.
			if (!exportFile.getName().endsWith(dotExtension)){
				exportFile =  new File(exportFile.getParentFile(), exportFile.getName()+dotExtension);
			}
		}
		if (exportFile != null) {
			try {
				OutputStreamWriter f = 
						new OutputStreamWriter(new FileOutputStream(exportFile), encoding);
				StringBuffer sb = new StringBuffer();

				// Write column headers
				for (ResourceAttribute<R> a : report.getAttributes()){
					sb.append(
							ReportConstants.translate(
									report.getId(), 
									report.getAttributeNameKey(a.getId())
							))
							.append(separator);
				}
				sb.append("\n");
				f.write(sb.toString());

				// Write lines
				for (R r : resources) {
					sb = new StringBuffer();
					for (ResourceAttribute<R> a : report.getAttributes()){
						Object o = a.getAttribute(r);
						if (o!=null){
							// Newlines and separators inside a value become spaces so they cannot
							// split a row or a column. A null value leaves the cell empty but
							// still writes its separator, which keeps the columns aligned.
							sb.append(o.toString().replace("\n", " ").replace(separator, " "));
						}
						sb.append(separator);
					}
					sb.append("\n");
					f.write(sb.toString());
				}
				f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
