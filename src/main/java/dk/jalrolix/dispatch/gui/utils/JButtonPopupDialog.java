/*
 * A button that, when pressed, shows a scrollable popup above or below itself. The popup is
 * created once and reused; on each press it is hidden, the subclass's build() refreshes its
 * content, and it is shown again. Subclasses decide the direction through downwards() and supply
 * the content once through getPopupComponent().
 */
package dk.jalrolix.dispatch.gui.utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public abstract class JButtonPopupDialog extends JButton {
    
    private static final long serialVersionUID = 1L;
    JPopupMenu popup;
    
    public JButtonPopupDialog(String name) {
        super(name);
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {                
                // Lazily creates the popup on the first press, so getPopupComponent is called only
                // once per button.
                buildPopup();
                popup.setVisible(false);
                build();
                int x = getX();
                // The button's x and y are in its parent's coordinates, which is why the popup is
                // shown relative to getParent(); for an upward popup, y is moved up by the popup's
                // preferred height so its bottom edge meets the button's top.
                int y = getY() + (downwards() ? getHeight() : -(int)popup.getPreferredSize().getHeight());
                popup.show(getParent(), x, y);
            }
        });
    }
    
    protected void buildPopup() {        
        if (popup == null) {
            popup = new JPopupMenu() {
                private static final long serialVersionUID = 1L;
                @Override
                public void setVisible(boolean b) {
                  Boolean isCanceled = (Boolean) getClientProperty("JPopupMenu.firePopupMenuCanceled");
            
                  if (!b && (isCanceled == null || !isCanceled)) {
                    super.setVisible(false);
                  } else {
                    super.setVisible(b);
                  }
                }
            };
            popup.setLightWeightPopupEnabled(true);
            JComponent component = getPopupComponent();
            // A JScrollPane is added as it is; any other component is wrapped in a 430 by 800
            // scroll pane.
            if (component instanceof JScrollPane) {
                popup.add(component);
            } else {            
                JScrollPane pane = new JScrollPane();
                pane.setViewportView(component);
                pane.setPreferredSize(new Dimension(430, 800));
                popup.add(pane);
            }
        }
    }
    
    protected abstract boolean downwards();
    protected abstract JComponent getPopupComponent();
    protected abstract void build();
}
