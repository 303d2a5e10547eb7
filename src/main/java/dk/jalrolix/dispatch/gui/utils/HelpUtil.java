/*
 * Provides contextual help for Swing components: it attaches hover and click handlers that pop up
 * a link menu and open a help page in the desktop browser, registers components with the shared
 * tooltip manager, loads an information icon and builds HTML-wrapped labels and titled panel
 * borders. openBrowser is the common end point: the page id given to addWebHelp or the popup's
 * menu item is appended to a fixed help root and handed to java.awt.Desktop.
 */
package dk.jalrolix.dispatch.gui.utils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;

public class HelpUtil {
    private static final String HELP_ROOT = "http://help.example/?p=";
    
    /**
     * The page id is appended unencoded to the help root, so it must already be valid as URI query
     * text, or URI.create throws inside the try.
     */
    private static void openBrowser(String pageId) {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.browse(URI.create(HELP_ROOT+pageId));
        } catch (Exception e) {

        }        
    }
    
    /**
     * Registration with the shared ToolTipManager is what lets a component whose tooltip text is
     * computed, rather than set with setToolTipText, show tooltips at all.
     */
    public static void registerToolTipOpener(JComponent c) {
        ToolTipManager.sharedInstance().registerComponent(c);        
    }
    
    /**
     * Builds a popup holding one yellow menu item; leaving the item hides the whole popup and
     * choosing it opens the given page.
     */
    private static JPopupMenu getHelpDialog(String text, String url) {
        JPopupMenu popupmenu = new JPopupMenu(); 
        popupmenu.setBorder(BorderFactory.createLineBorder(new Color(100,100,255), 2));
        JMenuItem linkMenuItem = new JMenuItem(text);
        linkMenuItem.setOpaque(true);
        linkMenuItem.setBackground(Color.yellow);
        popupmenu.add(linkMenuItem);
        linkMenuItem.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                popupmenu.setVisible(false);
            }
        });
        linkMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openBrowser(url);
            }
        });
        return popupmenu;
    }
    
    /**
     * The trigger area is tested against event points, which are relative to the component, so it
     * must be given in the component's own coordinates.
     */
    public static void addWebHelp(JComponent component, Rectangle triggerArea, String extratext, String url) {
        JPopupMenu help = getHelpDialog(extratext + ": Hvordan arbejder jeg med dette?", url);
        // One adapter serves both listener kinds: mouseMoved arrives only through the motion
        // listener and mouseClicked only through the mouse listener, so both registrations below
        // are needed.
        MouseAdapter mouseadapter = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (triggerArea.contains(e.getPoint())) {
                    // The x position is capped near the right edge: with component x 0 and width
                    // 200, a pointer at 198 gives min(203, 195) = 195; the popup sits 15 pixels
                    // above the pointer.
                    help.show(component, Math.min(e.getX()+5, component.getX() + component.getWidth()-5), e.getY()-15);
                } else {
                    help.setVisible(false);
                }
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                if (triggerArea.contains(e.getPoint())) {
                    openBrowser(url);
                }
            }
        };
        component.addMouseMotionListener(mouseadapter);
        component.addMouseListener(mouseadapter);
    }
    
    /**
     * Returns null when the bundled image cannot be read, so callers must handle a missing icon.
     */
    public static Icon getInformationIcon() {
        try {
            return new ImageIcon(ImageIO.read(HelpUtil.class.getResource("infoicon.png")), "[?]");
        } catch (IOException e) {
            e.printStackTrace();
        } 
        return null;
    }
    

    /**
     * Wraps the text in HTML so the label can render the optional bold markup.
     */
    public static JLabel getJLabelWithHelp(String coreText, boolean bold, String url) {
        String labeltext = "<html>%s</html>";
        String t = coreText;
        if (bold) {
            t = "<b>"+t+"</b>";
        }
        JLabel label = new JLabel(String.format(labeltext, t));
        return label;
    }
    
    public static void addTitleAndWebHelpToJPanel(JPanel panel, String coreText, String url) {
        TitledBorder border = new TitledBorder(coreText);        
        panel.setBorder(border);
    }
}
