/*
 * Builds a plain-text dump of one or more resources and shows it in a scrollable, modeless text
 * window. Each resource gets a header of type, id and version fields. Extra lines follow for each
 * type in the instanceof chain that it matches, then its properties as indented, normalized JSON.
 * Several resources are separated by a blank line. The window is sized from the invoking
 * component's top-level window when there is one, and only users with the "config" profile may
 * open it.
 */
package dk.jalrolix.dispatch.gui.actions;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.location.GeoLocatedResource;
import dk.jalrolix.dispatch.resource.ResourceByDate;
import dk.jalrolix.dispatch.resource.ResourceBySource;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.time.DateFormatter;
import dk.jalrolix.dispatch.time.HoursJSONConverter;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.TimedResource;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceShowRawAction extends AbstractAction<AbstractResource> {

	public static final String ID = "resourceShowRaw";
	/**
	 * Source types whose ids are printed for a ResourceBySource, in this fixed order. A type not
	 * listed here is never printed, even if the resource holds an id for it.
	 */
	private static final List<Class<? extends AbstractResource>> sourceTypes = Arrays.asList(
			new Class[] { Customer.class, Employee.class, ServiceAgreement.class, Route.class });
	
	public ResourceShowRawAction(ServiceManager sm) {
		super(ID, sm);
		setMultiResourceActionAllowed(true);
	}
	
	/**
	 * Follows DateFormatter's date-hour text with the millisecond part of the time, getTime() %
	 * 1000 (for example 250 for a time ending in .250 seconds), then the raw Date.toString() in
	 * parentheses.
	 */
	private String getDate(Date date) {
		return DateFormatter.formatDateHour(date) + " " + (date.getTime() % 1000) + "  (" + date + ")";
	}

	/**
	 * Same layout for a date without a time: the formatted date with "-" passed as the separator
	 * argument, then LocalDate's ISO text in parentheses.
	 */
	private String getDate(LocalDate date) {
		return DateFormatter.formatDateOnly(date, "-") + "  (" + date + ")";
	}

	/**
	 * The instanceof checks are independent rather than else-if. A resource matching several of
	 * these types gets every matching section, in the order listed.
	 */
	private String getResourceRaw(AbstractResource r) {
		StringBuffer s = new StringBuffer();
		s.append("type = " + r.getClass().getSimpleName() + "\n");
		s.append("id = " + r.getId() + "\n");
		s.append("version.id = " + r.getVersion().getId() + "\n");
		s.append("version.date = " + getDate(r.getVersion().getModified()) + "\n");
		s.append("version.editor = " + r.getVersion().getEditor() + "\n");
		s.append("version.state = " + r.getVersion().getState() + "\n");
		s.append("version.tentative = " + r.getVersion().isTentative() + "\n");
		if (r instanceof TimedResource)
			appendResourceSpecific(s, (TimedResource) r);
		if (r instanceof ResourceByDate)
			appendResourceSpecific(s, (ResourceByDate) r);
		if (r instanceof ResourceBySource)
			appendResourceSpecific(s, (ResourceBySource) r);
		if (r instanceof GeoLocatedResource)
			appendResourceSpecific(s, (GeoLocatedResource) r);
		if (r instanceof ServiceVisit)
			appendResourceSpecific(s, (ServiceVisit) r);
		if (r instanceof ServiceAgreement)
			appendResourceSpecific(s, (ServiceAgreement) r);
		if (r instanceof InvoiceCandidate)
			appendResourceSpecific(s, (InvoiceCandidate) r);
		if (r instanceof DayRouteHeader)
			appendResourceSpecific(s, (DayRouteHeader) r);
		// Properties are turned into a JSONObject, normalized by ResourceUtil and printed with an
		// indent of 2. If building the JSON fails, the stack trace is printed and the text ends
		// right after "properties = ".
		s.append("\nproperties = ");
		try {
			JSONObject json = ResourceUtil.normalizeJSON(new JSONObject(r.getProperties()));
			s.append(json.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return s.toString();
	}

	private void appendResourceSpecific(StringBuffer s, DayRouteHeader r) {
		s.append("defaultEmployee = " + r.isAssignedEmployeeDefault() + "\n");
	}

	private void appendResourceSpecific(StringBuffer s, TimedResource r) {
		s.append("when = " + r.when() + "\n");
	}

	private void appendResourceSpecific(StringBuffer s, InvoiceCandidate r) {
		s.append("status = " + r.getStatus() + "\n");
		s.append("type = " + r.getProductType() + "\n");
		s.append("debtor = " + r.getDebtorId() + "\n");
		s.append("cost = " + r.getCost() + "\n");
	}

	private void appendResourceSpecific(StringBuffer s, ResourceByDate r) {
		s.append("date = " + getDate(r.getDate()) + "\n");
	}

	/**
	 * Asks for the source id of each listed type and prints only the non-null ones, one line per
	 * type, such as "Customer = " followed by the id.
	 */
	private void appendResourceSpecific(StringBuffer s, ResourceBySource r) {
		sourceTypes.forEach(sourceType -> {
			String source = r.getSourceId(sourceType);
			if (source != null) {
				s.append(sourceType.getSimpleName() + " = " + source + "\n");
			}
		});
	}

	/**
	 * Prints only the ids of the geolocations, comma-joined inside brackets. An empty list prints
	 * "geolocations = []".
	 */
	private void appendResourceSpecific(StringBuffer s, GeoLocatedResource r) {
		s.append("geolocations = [" + r.getGeoLocations().stream().map(AbstractResource::getId).collect(
				Collectors.joining(",")) + "]\n");
	}

	private void appendResourceSpecific(StringBuffer s, ServiceVisit v) {
		s.append("description = " + v.getDescription() + "\n");
	}

	private void appendResourceSpecific(StringBuffer s, ServiceAgreement v) {
		s.append("description = " + v.getDescription() + "\n");
		s.append("duration = " + v.getDuration() + "\n");
		s.append("frequence = " + v.getVisitFrequency() + "\n");
		s.append("start = " + getDate(v.getStartDate()) + "\n");
		s.append("end = " + getDate(v.getEndDate()) + "\n");
		// The visit hours are printed as their JSON object form. This line has no newline of its
		// own, so the "\n" that starts the properties section ends it.
		s.append("hours = " + HoursJSONConverter.toJSONObject(v.getVisitHours()));
	}
	
	@Override
	public void performAction(AbstractResource r, JComponent component, LocalDate day) {
		// Wraps the single resource in a one-element list, so both paths share the same dump and
		// window code.
		performAction(Arrays.asList(new AbstractResource[] { r }), component, day);
	}

	@Override
	public void performAction(List<AbstractResource> list, JComponent component, LocalDate day) {
		// An empty list gives an empty text area.
		String s = list.stream().map(r -> getResourceRaw(r)).collect(Collectors.joining("\n\n"));
		JTextArea area = new JTextArea(s);
		JScrollPane scrollPane = new JScrollPane(area);
		
		JDialog dialog = new JDialog();
		// A null component, or one not yet inside a window, falls back to a fixed 800x400 window
		// at (20,20).
		Container top = (component != null ? component.getTopLevelAncestor() : null);
		if (top != null) {
			// Works on a copy of the window bounds, shifted by 20 and shrunk by 40 in each
			// direction. For example, a 1000x700 frame at (0,0) gives a 960x660 dialog at (20,20),
			// leaving a 20-pixel margin all round.
			Rectangle b = new Rectangle(top.getBounds());
			b.translate(20, 20);
			b.setSize((int) b.getWidth() - 20 - 20, (int) b.getHeight() - 20 - 20);
			dialog.setBounds(b);
		} else {
			dialog.setBounds(new Rectangle(20, 20, 800, 400));
		}
		dialog.getContentPane().setLayout(new BorderLayout(0, 0));
		dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
		// DISPOSE_ON_CLOSE releases the dialog when the user closes it, and nothing here keeps a
		// reference to it after the method returns.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setVisible(true);
	}

	/**
	 * The same "config" profile rule applies to every resource type.
	 */
	@Override
	public boolean isEligible(AbstractResource r, LocalDate day) {
		// Must have config as profile
		return sm.hasUserProfile(Arrays.asList(new String[] { "config" }));
	}
}
