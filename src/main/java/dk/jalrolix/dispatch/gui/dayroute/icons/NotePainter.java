package dk.jalrolix.dispatch.gui.dayroute.icons;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.notes.NotesTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.notes.Note;
import dk.jalrolix.dispatch.web.WebClient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NotePainter extends AbstractIconPainter<ServiceVisit> {
	/**
	 * Shared by all instances and read from the GUI property only on first construction. It
	 * defaults to 180 minutes when the property is absent or not a number.
	 */
	private static Integer NOTE_FADE_DELAY = null;

	public NotePainter(ServiceManager serviceManager) {
		super(serviceManager, ResourceTooltip.Type.Note);
		if (NOTE_FADE_DELAY == null) {
			NOTE_FADE_DELAY = 180;
			String delayProperty = serviceManager.getGuiProperty("note_fade_delay_minutes", Integer.toString(NOTE_FADE_DELAY));
			try {
				NOTE_FADE_DELAY = Integer.parseInt(delayProperty);
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean isVisible(ServiceVisit r, boolean selected) {
		return serviceManager.isFeatureEnabled("notes");
	}

	@Override
	public Rectangle myPaintIcon(Graphics2D g2, ServiceVisit r, Rectangle size,
			int iconOffset) {
		Date newest = null;
		// On an empty list newest stays null, so no icon is painted.
		List<Note> notes = WebClient.requestSwingAsync(() -> serviceManager.getNoteService().getResourcesBySource(Customer.class, r.getCustomerId(), LocalDate.now(), null), Collections.emptyList());
		for (Note n : notes) {
			if (n.getVersion().isDeleted())	continue;
			if (NotesTableModel.seenByMe(n, serviceManager.getLoggedInEmployee())) {
				continue;
			}
			// Keeps the latest creation time among notes that are not deleted and not yet seen by
			// the logged-in employee.
			if (newest == null || newest.before(n.getCreated())) newest = n.getCreated();
		}
		if (newest != null) {
			// fades from opaque towards 0.2 over NOTE_FADE_DELAY minutes after the newest unseen note
			float alpha = (float)Math.min(1, Math.max(0.2, 1-(new Date().getTime() - newest.getTime()) / (60000.0 * NOTE_FADE_DELAY)));
			int width=15;
			int height=10;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type,alpha);
			Composite old = g2.getComposite();
			g2.setComposite(composite);
			// The envelope is right-aligned 2 px inside the edge, moved left by iconOffset.
			int mailx = size.x + size.width - 2 - iconOffset - width;
			int maily = size.y + size.height - 14;
			g2.setColor(Color.white);
			g2.fillRect(mailx, maily, width, height);
			g2.setColor(Color.black);
			g2.drawRect(mailx, maily, width, height);
			g2.drawLine(mailx, maily, mailx+width/2, maily+height/2);
			g2.drawLine(mailx+width/2, maily+height/2, mailx+width, maily);
			g2.setComposite(old);
			// The hit area is 2 px wider than the envelope on each side.
			return new Rectangle(mailx-2, maily, width+4, height);
		}
		// Null means no unseen note, so nothing was painted.
		return null;
	}


	@Override
    public String getTooltipText(ServiceVisit v) {
		DateFormat formatter = new SimpleDateFormat(GuiConstants.dateMonthYearFormat()+" HH:mm");
		StringBuffer tip = new StringBuffer();
		tip.append("<html>");
		String customer = v.getCustomerId();
		List<Note> notes = serviceManager.getNoteService().getResourcesBySource(Customer.class, customer, LocalDate.now(), null);
		Map<String, Note> display = new TreeMap<String, Note>();
		for (Note n : notes) {
			if (n.getVersion().isDeleted()) continue;
			if (NotesTableModel.seenByMe(n, serviceManager.getLoggedInEmployee())) {
				continue;
			}
			// The key joins the millisecond timestamp and the id as text. The TreeMap therefore
			// orders by creation time while timestamps have equal digit counts, and the id keeps
			// same-millisecond notes apart.
			display.put(n.getCreated().getTime()+n.getId(),n);
		}
		int show = 10;
		List<Note> l = new ArrayList<Note>(display.values());
		// With more than ten unseen notes, only the last ten of the ordered list, the newest, are
		// kept.
		if (l.size() > show) {
			tip.append(String.format("<b>%d ulæste beskeder. De ti nyeste vises</b>", l.size()-show));
			tip.append("<p>").append("</p><p/>");
			l = l.subList(l.size()-show, l.size());
		}
		for (Note n : l) { 
			Employee e = serviceManager.getEmployeeService().getResource(n.getProperty("editor"));
			tip.append("<b>").append(formatter.format(n.getCreated())).append(" ").append(EmployeeFactory.getNameWithLogin(e)).append(":</b><br>");
				String s = n.getNote();
				// Long notes are cut to 100 characters plus "..."; a 250-character note shows its
				// first 100.
				if (s.length() > 100) {
					s = s.substring(0, 100)+"...";
				}
				tip.append("<p>").append(s).append("</p><p/>");
		}
		tip.append("</html>");
       return tip.toString();
    }
}
