/*
 * Base Swing dialog that builds a fixed layout of input, middle, extra-input and button panels
 * inside a scrollable main panel, and remembers its bounds in user preferences. Showing the dialog
 * restores saved bounds, or packs and centers it over its owner when the screen setup changed or
 * no bounds were saved. Hiding it stores the current bounds. Cancel and Escape both route through
 * cancelAction, and the action button gets no listener here.
 */
package dk.jalrolix.dispatch.gui.dialogs;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.KeyboardUtil;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

public abstract class DataDialog extends JDialog {

  protected JPanel inputPanel;
  protected JPanel middlePanel;
  protected JPanel extraInputPanel;
  protected JPanel buttonPanel;
  protected JButton cancelButton;
  protected JButton actionButton;

  protected JPanel main;

  final Toolkit toolkit = Toolkit.getDefaultToolkit();

  /**
   * The node is named after the runtime class's simple name, so each subclass keeps its own saved
   * bounds.
   */
  private Preferences pref =  LocalPreferences.userAndProductRoot().node(getClass().getSimpleName());

  protected JTabbedPane tabbedPane;

  private static final long serialVersionUID = 1L;

  public DataDialog(JComponent mainPanel, String title, String actionButtonText, String cancelButtonText) {
    // The owner is the window holding mainPanel, or none when mainPanel is null. DOCUMENT_MODAL
    // blocks only windows in the owner's document tree.
    super(mainPanel != null ? (Window) mainPanel.getTopLevelAncestor() : null, title,
        ModalityType.DOCUMENT_MODAL);
    main = new JPanel(new BorderLayout());
    inputPanel = new JPanel(new SpringLayout());
    middlePanel = new JPanel();
    buttonPanel = new JPanel();
    extraInputPanel = new JPanel(new SpringLayout());

    add(new JScrollPane(main), BorderLayout.CENTER);
    JPanel inputWrapper = new JPanel(new BorderLayout());
    inputWrapper.add(inputPanel, BorderLayout.NORTH);
    inputWrapper.add(middlePanel, BorderLayout.SOUTH);
    main.add(inputWrapper, BorderLayout.NORTH);
    JPanel extraWrapper = new JPanel(new BorderLayout());
    extraWrapper.add(extraInputPanel, BorderLayout.NORTH);
    main.add(extraWrapper, BorderLayout.CENTER);

    add(buttonPanel, BorderLayout.SOUTH);
    cancelButton = new JButton(cancelButtonText);
    cancelButton.addActionListener(e -> cancelAction());
    actionButton = new JButton(actionButtonText);
    buttonPanel.add(cancelButton);
    buttonPanel.add(actionButton);

    KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    int condition = JComponent.WHEN_IN_FOCUSED_WINDOW;
    // Escape anywhere in the window calls the same cancelAction as the cancel button, so a
    // subclass override covers both.
    getRootPane().registerKeyboardAction(e -> cancelAction(), escapeKey, condition);
  }

  public void setMiddlePanel(Component p) {
    // The component goes into main's center region, not into middlePanel. BorderLayout then lays
    // it out instead of the wrapper holding extraInputPanel.
    main.add(p,BorderLayout.CENTER);
  }

  public void addTab(String name,String reportId, Component component){
    if(tabbedPane == null) {
      remove(main);
      tabbedPane = new JTabbedPane();
      // A component has one parent, so wrapping main in a new scroll pane moves the original form
      // into this first tab.
      tabbedPane.addTab(translate("editor","editor"),new JScrollPane(main));
      add(tabbedPane,BorderLayout.CENTER);
    }
    tabbedPane.addTab(translate(name,reportId),new JScrollPane(component));
  }

  private String translate(String name,String reportId){
    // A name equal to its reportId is looked up under "default" in ReportConstants. Any other name
    // is shown unchanged, so ("editor","editor") is translated.
    return (name.equals(reportId) ?
        ReportConstants.translate("default",reportId) : name);
  }

  @Override
  public void setVisible(boolean b) {
    // Bounds are restored before the dialog appears and saved before it disappears.
    if (b) {
      packSizeAndPosition();
    } else {
      storeWindowSizeAndPosition();
    }
    super.setVisible(b);
  }

  private static String getScreensId(){
    try {
      GraphicsEnvironment localGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
      // Each screen becomes id:height*10000+width, joined by ";". A 1920x1080 screen gives
      // "id:10801920".
      String allScreens = Stream.of(localGraphicsEnvironment.getScreenDevices())
          .map(gd -> gd.getIDstring()+":"+(gd.getDisplayMode().getHeight()*10000+gd.getDisplayMode().getWidth()))
          .collect(Collectors.joining(";"));
      return allScreens;
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    // Any failure yields "error", so a setup that failed the same way on save also counts as
    // unchanged.
    return "error";
  }

  public void packSizeAndPosition() {
    String prefId = "dialog";
    // 0 marks a value that was never stored. Because of this, a dialog saved exactly at x or y of
    // 0 is also repacked.
    int x = pref.getInt(prefId+"@x",0);
    int y = pref.getInt(prefId+"@y",0);
    int h = pref.getInt(prefId+"@h",0);
    int w = pref.getInt(prefId+"@w",0);
    int screenKey = pref.getInt(prefId+"@screen",0);
    String screensId = pref.get(prefId+"@screens","");
    Dimension screenSize = toolkit.getScreenSize();
    setLocation(new Point(x,y));
    setSize(w,h);
    // Repacking happens when the screen list or the default screen size changed, a stored value is
    // 0, or Alt is held, which lets the user reset the layout.
    if(!screensId.equals(getScreensId()) || (screenKey != (screenSize.height*10000+screenSize.width)) || x==0 || y==0 || h==0 || w==0 || KeyboardUtil.isAltPressed()){
      pack();
      Window topFrame = getOwner();
      if(topFrame!=null){
        // center the packed dialog over its owner
        int px = topFrame.getLocationOnScreen().x + (topFrame.getWidth() - getWidth()) / 2;
        int py = topFrame.getLocationOnScreen().y + (topFrame.getHeight() - getHeight()) / 2;
        // Clamping keeps the left and top edges on screen when the dialog is larger than its
        // owner.
        px = Math.max(0, px);
        py = Math.max(0, py);
        setLocation(px,py);
      }
      w = getWidth();
      h = getHeight()+100;
    }
    repaint();
  }

  public void storeWindowSizeAndPosition() {
    String prefId = "dialog";
    pref.putInt(prefId + "@x", (int) getLocation().getX());
    pref.putInt(prefId + "@y",(int) getLocation().getY());
    pref.putInt(prefId + "@h", (int) getSize().getHeight());
    pref.putInt(prefId + "@w", (int) getSize().getWidth());
    Dimension screenSize = toolkit.getScreenSize();
    // This uses the same height*10000+width key that packSizeAndPosition compares against.
    pref.putInt(prefId+"@screen", screenSize.height*10000+screenSize.width);
    pref.put(prefId+"@screens",getScreensId());
  }

  protected boolean cancelAction() {
    // Hiding goes through the overridden setVisible, so cancelling also saves the bounds.
    setVisible(false);
    return true;
  }

  protected boolean saveAction() {
    return true;
  }

  protected boolean createAction() {
    return true;
  }

  protected boolean deleteAction() {
    return true;
  }

  public void closeOptionOnly() {
    // The cancel button keeps its listener, so "close" still runs cancelAction.
    actionButton.setVisible(false);
    cancelButton.setText(GuiConstants.close());
  }
}
