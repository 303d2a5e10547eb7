/*
 * Copies identifiers of a visit or route to the system clipboard as newline-separated "Key: value"
 * lines, but only when the mouse event has Alt held; otherwise it does nothing. Every public
 * overload ends in the private writer, which uses a null owner.
 */
package dk.jalrolix.dispatch.gui.dayroute.painters;

import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.dayroute.DayRouteHeader;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;

public class ClipboardTool
{
	public static void writeToClipboard(MouseEvent e, ServiceVisit v)
	{
		// Copy visit details to clipboard if option key pressed
		if(e.isAltDown())
		{
			String s = "VisitId: "+v.getId()+"\n";
			s += "RouteId: "+v.getRouteId()+"\n";
			s += "CustomerId: "+v.getCustomerId()+"\n";
			s += "ServiceAgreemendId: "+v.getServiceAgreementId()+"\n";
			writeToClipboard(s);
		}
	}
	public static void writeToClipboard(MouseEvent e, DayRouteHeader r)
	{
		// Copy route details to clipboard if option key pressed
		if(e.isAltDown())
		{
			String s = "EmployeeId: "+r.getAssignedEmployeeId()+"\n";
			s += "RouteId: "+r.getRouteId()+"\n";
			writeToClipboard(s);
		}
	}
	public static void writeToClipboard(String s)
	{
		// A null owner means no callback is made when other content later replaces this text.
		writeToClipboard(s,null);
	}
	private static void writeToClipboard(String s, ClipboardOwner owner)
	{
		// Toolkit.getSystemClipboard throws HeadlessException in a headless environment.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable transferable = new StringSelection(s);
		clipboard.setContents(transferable, owner);
	}
}
