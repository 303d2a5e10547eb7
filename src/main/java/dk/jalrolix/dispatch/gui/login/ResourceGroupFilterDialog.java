/*
 * Lets the user pick resource groups, a role and a zoom level in a frame, and blocks the
 * constructing thread until OK is pressed. With a logged-in employee the groups and roles come
 * from that employee; otherwise they come from everything the services hold. Deleted groups and
 * roles without profiles are dropped in both cases. After OK the choices are copied into the
 * fields, and the zoom level and chosen role id are stored in local preferences so the next
 * showing starts from them. Exiting or closing the frame ends the JVM instead of returning.
 */
package dk.jalrolix.dispatch.gui.login;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.resourcegroupcheckboxtree.ResourceGroupCheckBox;
import dk.jalrolix.dispatch.gui.utils.LocalPreferences;
import dk.jalrolix.dispatch.gui.utils.SpringUtilities;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.resource.ResourceGroupUtil;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

@SuppressWarnings("SpellCheckingInspection")
public class ResourceGroupFilterDialog {

    private Employee loggedInEmployee;
    /**
     * Percent value such as 125, taken from the zoom combo after OK; defaults to 100 when nothing
     * is stored.
     */
    private int zoomLevel;
    private Role selectedRole;
    /**
     * Ids of the checked groups; can be empty only when no employee is given, since OK is then
     * enabled without any check.
     */
    private Set<String> groupFilter;

    /**
     * Returns only after OK is pressed, so the getters are filled once it completes. It must run
     * off the event dispatch thread, because show calls SwingUtilities.invokeAndWait, which cannot
     * be called from that thread, and then waits on a semaphore.
     */
    public ResourceGroupFilterDialog(ResourceGroupService resourceGroupService, RoleService roleService, Employee loggedInEmployee) {
        this.loggedInEmployee = loggedInEmployee;
        show(resourceGroupService, roleService);
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public Role getSelectedRole() {
        return selectedRole;
    }

    public Set<String> getGroupFilter() {
        return groupFilter;
    }

    private void show(ResourceGroupService resourceGroupService, RoleService roleService) {
        Map<String, JCheckBox> selected = new HashMap<>();

        Collection<ResourceGroup> groups;
        // Each group id is resolved through the service; ids with no resource are skipped, then
        // deleted groups are dropped.
        if (loggedInEmployee != null) {
            groups = ResourceGroupUtil.getGroupIds(loggedInEmployee).stream()
                                      .map(resourceGroupService::getResource)
                                      .filter(Objects::nonNull)
                                      .filter(r -> !r.getVersion().isDeleted())
                                      .collect(Collectors.toList());
        } else {
            groups = resourceGroupService.getResources().stream()
                                         .filter(r -> !r.getVersion().isDeleted())
                                         .collect(Collectors.toList());
        }

        JButton okay = new JButton("  OK  ");
        // Without an employee OK starts enabled; with one it stays disabled until a group box is
        // checked.
        okay.setEnabled(loggedInEmployee == null);

        JPanel al = new JPanel(new SpringLayout());
        // Sorted by name with compare, so groups with a null name come first.
        groups.stream()
              .sorted((a, b) -> compare(a.getName(), b.getName()))
              .forEach(rg -> {
            JCheckBox cb = new ResourceGroupCheckBox(rg);
            selected.put(rg.getId(), cb);
            al.add(cb);
            if (loggedInEmployee != null) {
                // Each click re-checks every box, so unchecking the last one disables OK again.
                cb.addActionListener(l -> okay.setEnabled(selected.values().stream().anyMatch(AbstractButton::isSelected)));
            }
        });
        SpringUtilities.makeCompactGrid(al, al.getComponentCount(), 1, 0, 0, 6, 6);

        Preferences pref = LocalPreferences.userAndProductRoot().node(getClass().getName());
        zoomLevel = pref.getInt("zoomLevel", 100);
        JComboBox<String> zoom = new JComboBox<>(new String[]{"200%", "175%", "150%", "125%", "110%", "100%", "90%", "75%", "50%"});
        zoom.setSelectedItem(zoomLevel+"%");

        JScrollPane pane = new JScrollPane(al, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setPreferredSize(new Dimension(500, 300));
        pane.setBorder(BorderFactory.createEmptyBorder(10, 25, 10, 25));

        JFrame resourceGroupFrame = new JFrame("Vælg login organisation");
        try {
            Image applicationIcon = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/app-icon.png"));
            if (applicationIcon != null) {
                resourceGroupFrame.setIconImage(applicationIcon);
            }
        } catch (Exception e) {
            System.out.println("Not able to locate application icon.");
        }


        // Released when OK is pressed; the calling thread waits on it below
        Semaphore s = new Semaphore(0);
        okay.addActionListener((e) -> s.release());

        JButton exit = new JButton("  Afslut  ");
        // Afslut and the window close button both end the JVM, so the semaphore is never released
        // on those paths.
        exit.addActionListener((e) -> System.exit(0));


        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(pane, BorderLayout.CENTER);
        
        JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout());
        panel.add(panel2, BorderLayout.SOUTH);
        
        JPanel panel3 = new JPanel();
        panel2.add(panel3, BorderLayout.EAST);

        panel3.add(okay);
        panel3.add(exit);
        panel3.add(zoom);

        JPanel panel4 = new JPanel();
        panel2.add(panel4, BorderLayout.WEST);
        String preselectedRole = pref.get("preselectedRole", null);
        JComboBox<Role> roleCombo = getRoleCombobox(roleService, preselectedRole);
        panel4.add(roleCombo);

        resourceGroupFrame.add(panel);
        resourceGroupFrame.pack();

        resourceGroupFrame.setLocationRelativeTo(null);
        resourceGroupFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            boolean isMacOs = osName.startsWith("mac os x");
            // Shown on the event thread; this thread waits for that before blocking on the
            // semaphore.
            SwingUtilities.invokeAndWait(() -> {
                resourceGroupFrame.setVisible(true);
                if (!isMacOs) {
                    // Iconify and restore to bring the frame to the front
                    resourceGroupFrame.setExtendedState(JFrame.ICONIFIED);
                    resourceGroupFrame.setExtendedState(JFrame.NORMAL);
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // Stays blocked until OK, even if the thread is interrupted.
        s.acquireUninterruptibly();
        resourceGroupFrame.setVisible(false);

        // The label is parsed back by dropping the percent sign, e.g. "75%" gives 75, and written
        // to preferences only when it changed.
        int newZoomLevel = Integer.parseInt(Objects.requireNonNull(zoom.getSelectedItem()).toString().replaceAll("%", ""));
        if (zoomLevel != newZoomLevel) {
            zoomLevel = newZoomLevel;
            pref.putInt("zoomLevel", zoomLevel);
        }
        Role role = (Role) roleCombo.getSelectedItem();
        if (role != null) {
            // With nothing stored, any chosen role is saved. No selection leaves the stored id
            // untouched and selectedRole null.
            if (!role.getId().equals(preselectedRole)) {
                pref.put("preselectedRole", role.getId());
            }
        }
        selectedRole = role;
        // Map keys are group ids, so the filter holds the ids whose boxes were checked when OK was
        // pressed.
        groupFilter = selected.entrySet().stream()
                              .filter(e -> e.getValue().isSelected())
                              .map(Map.Entry::getKey)
                              .collect(Collectors.toSet());
    }
    
    private JComboBox<Role> getRoleCombobox(RoleService roleService, String preselectedRole) {
        // Ranks roles by their comma-separated profiles: "user,config" gives 1 because config is
        // checked first, "user" gives 2, anything else 3. The property is never null here, since
        // roles without a non-blank profiles value are filtered out before sorting.
        Function<Role, Integer> roleOrder = r -> {
            Set<String> profiles = Set.copyOf(List.of(r.getProperty("profiles").split(",")));
            if (profiles.contains("config")) {
                return 1;
            } else if (profiles.contains("user")) {
                return 2;
            } else {
                return 3;
            }
        };

        // The sort is stable, so roles of equal rank keep the order their source returned them in.
        List<Role> roles = Optional.ofNullable(loggedInEmployee)
                                   .map(e -> RoleUtil.getRoles(roleService, e))
                                   .orElseGet(roleService::getResources).stream()
                                   .filter(r -> Optional.ofNullable(r.getProperty("profiles")).map(p -> !p.isBlank()).orElse(false))
                                   .sorted((a, b) -> Integer.compare(roleOrder.apply(a), roleOrder.apply(b)))
                                   .toList();
        
        var roleCombo = new JComboBox<>(roles.toArray(new Role[0]));
        var renderer = new DefaultListCellRenderer();
        roleCombo.setRenderer((list, r, i, selected, focus) -> renderer.getListCellRendererComponent(list, r != null ? r.getName() : null, i, selected, focus));
        // The stored role is preselected only for a logged-in employee and only if it is among the
        // listed roles; without an employee the combo starts empty.
        if (loggedInEmployee != null) {
            roles.stream().filter(r -> r.getId().equals(preselectedRole)).findFirst().ifPresent(roleCombo::setSelectedItem);
        } else {
            roleCombo.setSelectedItem(null);
        }
        return roleCombo;

    }
    
    /**
     * Null-safe ordering: equal strings, including two nulls, give 0, and a null sorts before any
     * non-null string.
     */
    private static int compare(String str1, String str2) {
        if (Objects.equals(str1, str2)) {
            return 0;
        } else if (str1 == null) {
            return -1;
        } else if (str2 == null) {
            return 1;
        } else {
            return str1.compareTo(str2);
        }
    }
}
