/*
 * Shows a scrolling, read-only import log with a single button that works in two steps. The first
 * click only relabels the button and clears the running flag, which the import can poll through
 * isRunning. A second click disposes the dialog. append adds text and scrolls to the end.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class ImportFinishedDialog extends JDialog {
	private static final long serialVersionUID = 1L;


	private JLabel titleBar = null;
	private JTextArea errorMessage = null;
	private JButton okButton = null;
	private JScrollPane scrollPane;
	/**
	 * Cleared by the first button click and never set back to true.
	 */
	private boolean running = true;
	
	private void initialize(String text) {
		
		this.titleBar = new JLabel("Import status log:");
		this.okButton = new JButton("Stop");
		
		this.okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				if (running) {
					ImportFinishedDialog.this.okButton.setText("Luk");
					running = false;
				} else {
					dispose();
				}
			}
		}); 
		
		this.errorMessage = new JTextArea(text);
		this.errorMessage.setEditable(false);
		this.scrollPane = new JScrollPane(errorMessage,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER); 

		

		
		this.add(this.titleBar,BorderLayout.NORTH);
		this.add(this.scrollPane,BorderLayout.CENTER);
		this.add(this.okButton,BorderLayout.SOUTH);
		
		this.setSize(700, 500);
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void append(String text) {
		this.errorMessage.append(text);
		// Moving the caret to the end keeps the newest text in view.
		this.errorMessage.setCaretPosition(this.errorMessage.getDocument().getLength());
		this.repaint();
	}
	
	public ImportFinishedDialog(String title, String text) {
		// A new JFrame is used as the owner, so the dialog does not depend on any existing window.
		super(new JFrame(), title);
		initialize(text);
	}
}
