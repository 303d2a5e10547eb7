/*
 * printScreenshot builds a monochrome landscape request and shows the print dialog. The printer
 * job then calls print back for each page, and print draws the whole panel on the first page only,
 * shrunk when needed to fit.
 */
package dk.jalrolix.dispatch.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JPanel;

/**
 * A panel that prints what it shows, scaled to fit one landscape page, as the table toolbars
 * print their tables.
 */
public class PrintableJPanel extends JPanel implements Printable {

	private static final long serialVersionUID = 1L;

	public PrintableJPanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Shows the print dialog and prints the panel, if the user accepts.
	 */
	public void printScreenshot() {
		HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
		attr.add(Chromaticity.MONOCHROME);
		attr.add(OrientationRequested.LANDSCAPE);
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		try {
			// The dialog writes the user's choices into the attribute set, and the same set is
			// then passed to print.
			if (job.printDialog(attr)) {
				job.print(attr);
			}
		} catch (PrinterException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// A zero-sized panel would give an infinite scale, so it gets no page. Any index past 0
		// ends the job.
		if (pageIndex > 0 || getWidth() == 0 || getHeight() == 0) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g = (Graphics2D) graphics;
		g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		double scale = Math.min(pageFormat.getImageableWidth() / getWidth(), pageFormat.getImageableHeight() / getHeight());
		// The scale is capped at 1, so small panels print at their natural size: 500 pixels wide
		// on 700 printable points gives 1.4, which becomes 1.
		g.scale(Math.min(scale, 1.0), Math.min(scale, 1.0));
		printAll(g);
		return PAGE_EXISTS;
	}
}
