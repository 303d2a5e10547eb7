/*
 * Builds the context menu for service agreements that are grouped into numbered trips per
 * customer, and carries out each chosen action against the service manager's agreement service and
 * rota. getPopupMenu is the entry point. The item listeners capture the clicked agreement and the
 * selected list, and nothing is written until an item is chosen. Actions set properties, delete
 * agreements or visits, or create agreements with random UUIDs and the null version, usually
 * paired with a rota visit copied from an existing trip assignment. The TripUtil instance, created
 * from the agreement service in the constructor, answers queries for the agreements on a trip and
 * for the next trip number.
 */
package dk.jalrolix.dispatch.sympa.gui;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementFactory;
import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.attributes.AttributeMultipleResources;
import dk.jalrolix.dispatch.gui.combobox.RouteComboBox;
import dk.jalrolix.dispatch.gui.dialogs.ResourceDialogFactory;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaUtil;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFactory;
import dk.jalrolix.dispatch.route.Route;
import dk.jalrolix.dispatch.sympa.TripUtil;
import dk.jalrolix.dispatch.sympa.attributes.ServiceAgreementAcknowledged;
import dk.jalrolix.dispatch.sympa.mail.EmailSender;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyImpl;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.dispatch.version.ActiveResource;
import dk.jalrolix.dispatch.version.ResourceReference;
import dk.jalrolix.dispatch.version.ResourceReferenceUtil;
import dk.jalrolix.dispatch.version.Version;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class SympaServiceAgreementPopup {
    /**
     * Instance helper for lookups that need the agreement service. The static TripUtil methods
     * handle lookups that need only an agreement or the rota.
     */
    private TripUtil tripUtil;
    ServiceManager serviceManager;
    private JComponent owner;
    
    public SympaServiceAgreementPopup(JComponent owner, ServiceManager serviceManager) {
        this.owner = owner;
        this.serviceManager = serviceManager;
        this.tripUtil = new TripUtil(serviceManager.getServiceAgreementService());
    }

        /**
         * Shared by both planned-state items. Because no action command is set, the item's label
         * arrives as the command. The label is mapped to the stored value and written as
         * tripPlannedProperty on every selected agreement, each with a modifier built from that
         * agreement's own version.
         */
        ActionListener getTripPlannedStateHandler(final List<ServiceAgreement> selectedResources) {
            return new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String command = e.getActionCommand();
                    String value;
                    // The match relies on the exact labels created in getTripPlanned, so a label
                    // changed there must be changed here too. Any other command returns without
                    // writing.
                    if (command.equals("Planlagt")) {
                        value = "tripPlanned";
                    } else if (command.equals("Forventet")) {
                        value = "tripExpected"; 
                    } else {
                        return;
                    }
                    selectedResources.forEach(sa ->  {
                        VersionModifier versionModifier = serviceManager.getVersionModifier(sa.getVersion());
                        serviceManager.getServiceAgreementService().setResourceProperty(sa.getId(), 
                                "tripPlannedProperty", 
                                value, 
                                versionModifier);
                    });
                }
            };
        }
        
        /**
         * Offers a switch to the other state, judged only from the clicked agreement. No value or
         * tripExpected gives Planlagt, and tripPlanned gives Forventet. The handler then writes
         * that state to all selected agreements, even those currently in a different state. Any
         * other stored value returns null.
         */
        private JMenuItem getTripPlanned(ServiceAgreement sa, final List<ServiceAgreement> selectedResources) {
            JMenuItem menuItem = null;
            String currentstate = sa.getProperty("tripPlannedProperty");

            if (currentstate == null || currentstate.equals("tripExpected")) {
                // Offer "Planlagt" for the current service agreement
                menuItem = new JMenuItem("Planlagt");
                menuItem.addActionListener(getTripPlannedStateHandler(selectedResources));
            } else if (currentstate != null && currentstate.equals("tripPlanned")) {
                menuItem = new JMenuItem("Forventet");
                menuItem.addActionListener(getTripPlannedStateHandler(selectedResources));
            }
            return menuItem;
        }

        private JMenuItem getAssignEmployee(ServiceAgreement sa) {
            JMenuItem menuItem = null;

            // Only the clicked agreement's visits that are not deleted count. The list is captured
            // when the menu is built, so the reset action deletes exactly these visits, each with
            // a modifier from its own version.
            final List<RotaVisit> visits = serviceManager.getRota().getResourcesBySource(ServiceAgreement.class, 
                    sa.getId()).stream().filter(v -> !v.isDeleted()).collect(Collectors.toList()); 
            if (visits.isEmpty()) {
                menuItem = new JMenuItem("Vælg medarbejder");
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ResourceDialogFactory.getServiceAgreementDialog(owner, serviceManager, sa.getCustomer(), sa);
                    }
                });
            } else {
                menuItem = new JMenuItem("Nulstil medarbejder");
                menuItem.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        for (RotaVisit v : visits) {
                            serviceManager.getRota().deleteResource(v.getId(), 
                                    serviceManager.getVersionModifier(v.getVersion()));
                        }
                    }
                });
            }
            return menuItem;
        }

        private JMenuItem getEmailEmployee(ServiceAgreement sa, final List<ServiceAgreement> selectedResources) {
            JMenuItem menuItem = new JMenuItem("Send email til medarbejder");
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Acts only when exactly one agreement is selected, and mails about that
                    // selected agreement. With zero or several selected, the click does nothing.
                    if (selectedResources.size() != 1) return;
                    ServiceAgreement sa = selectedResources.get(0);
                    new EmailSender(serviceManager).sendEmailToEmployees(sa);
                }
            });
            
            return menuItem;
        }
        
        private JMenuItem getEmailProject(ServiceAgreement sa, final List<ServiceAgreement> selectedResources) {
            JMenuItem menuItem = new JMenuItem("Send email til projekt");
            menuItem.addActionListener(event -> {
                // Uses the same single-selection rule as the employee mail, and passes owner to
                // the sender.
                if (selectedResources.size() != 1) return;
                new EmailSender(serviceManager).sendEmailToProject(owner, selectedResources.get(0));
            });
            
            return menuItem;
        }
        
        /**
         * Deletes only the clicked agreement, after an OK/Cancel confirmation anchored on the menu
         * item. Cancel, or closing the dialog, leaves the agreement in place.
         */
        private JMenuItem getRemoveDispatch(final ServiceAgreement sa) {
            final JMenuItem menuItem = new JMenuItem("Fjern udsendelse"); 
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int r = JOptionPane.showConfirmDialog(menuItem, "Fjern udsendelse",
                            "Bekræft", JOptionPane.OK_CANCEL_OPTION);
                    if (r == JOptionPane.OK_OPTION) {

                        serviceManager.getServiceAgreementService().deleteResource(sa.getId(),
                                serviceManager.getVersionModifier(sa.getVersion()));
                    }
                }
            });
            return menuItem;
        }
        
        /**
         * The label and the deletion both use the clicked agreement's trip id. After confirmation,
         * every agreement the helper returns for that trip and customer is deleted, each with a
         * modifier built from its own version.
         */
        private JMenuItem getRemoveTrip(final ServiceAgreement sa) {
            final JMenuItem menuItem = new JMenuItem("Fjern tur " + TripUtil.getTrip(sa) + " og alle udsendelser"); 
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int r = JOptionPane.showConfirmDialog(menuItem, "Fjern udsendelse",
                            "Bekræft", JOptionPane.OK_CANCEL_OPTION);
                    if (r == JOptionPane.OK_OPTION) {
                        List<ServiceAgreement> dispatches = tripUtil.
                            getServiceAgreementByTrip(TripUtil.getTrip(sa), sa.getCustomerId());
                        for (ServiceAgreement dispatch : dispatches) {
                            serviceManager.getServiceAgreementService().deleteResource(dispatch.getId(),
                                    serviceManager.getVersionModifier(dispatch.getVersion()));
                        }
                    }
                }
            });
            return menuItem;
        }

        /**
         * Saves a copy of the clicked agreement under a new UUID with the null version, using the
         * default version modifier. No rota visit is created for the copy.
         */
        private JMenuItem getAddTrip(ServiceAgreement sa) {
            JMenuItem menuItem = null;
            menuItem = new JMenuItem("Tilføj udsendelse på tur " + TripUtil.getTrip(sa) + " (ny medarbejder)");
            menuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    ServiceAgreement newSa = ServiceAgreementFactory.createServiceAgreement(UUID.randomUUID().toString(),
                            sa, Version.getNullVersion());
                    serviceManager.getServiceAgreementService().setResource(newSa, serviceManager.getVersionModifier());
                    
                }
            });
            return menuItem;
        }

        /**
         * Shown only when the clicked agreement has a trip assignment. The action creates one new
         * agreement and one visit on that assignment's route, through addEmployeesToTrip with a
         * single route id.
         */
        private JMenuItem getDuplicateTrip(ServiceAgreement sa) {
            RotaVisit rv = TripUtil.getTripAssignment(serviceManager.getRota(), sa.getId());
            JMenuItem menuItem = null;
            if (rv != null) {
                menuItem = new JMenuItem("Duplikér udsendelse på tur " + TripUtil.getTrip(sa)
                        + " (samme medarbejder)");
                menuItem.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        addEmployeesToTrip(sa, rv, Arrays.asList(rv.getRoute()));
                    }
                    
                });
            }
            return menuItem;
        }

        /**
         * Shown only when a trip assignment exists. The action lets the user choose routes and
         * then creates one agreement and one visit for each chosen route.
         */
        private JMenuItem getAddTripAssignEmployees(ServiceAgreement sa) {
            RotaVisit rv = TripUtil.getTripAssignment(serviceManager.getRota(), sa.getId());
            JMenuItem menuItem = null;
            if (rv != null) {
                menuItem = new JMenuItem("Tilføj udsendelse på tur " + TripUtil.getTrip(sa)
                        + ". Sæt medarbejdere...");
                menuItem.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        addEmployeesToTrip(sa, rv);
                    }
                });
                
            }
            return menuItem;
        }


        
        /**
         * The new trip number is fetched when the menu is built, not when the item is clicked. The
         * shift in days is the frequency's standard period. Example: an anchor date on the 1st
         * with a standard period of 7 gives a label dated the 8th. Each agreement of the original
         * trip that has an assignment is then copied to 7 days after its own anchor date, under
         * the new number.
         */
        private JMenuItem getCopyTrip(ServiceAgreement sa) {
            final String originalTripId = TripUtil.getTrip(sa);
            // Without a trip id there is nothing to copy, so the method returns null before the
            // next-trip lookup.
            if (originalTripId == null) return null;
            final int newTripId = tripUtil.getNextTrip(sa.getCustomerId());
            
            RotaVisit rv = TripUtil.getTripAssignment(serviceManager.getRota(), sa.getId());
            JMenuItem menuItem = null;
            if (rv != null) {
                final int moveDays = sa.getVisitFrequency().getStandardPeriod();
                LocalDate d = rv.getAnchorDate().plusDays(moveDays);
                menuItem = new JMenuItem(String.format("<html>Opret <b>tur %d</b> den <b>%s</b></html>", 
                        newTripId, DateFormat.getDateInstance().format(TimeUtility.asDate(d))));
                menuItem.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Re-reads the trip's agreements when the item is clicked. Agreements
                        // without a trip assignment are skipped.
                        List<ServiceAgreement> trips = new TripUtil(
                                serviceManager.getServiceAgreementService()).
                                getServiceAgreementByTrip(originalTripId, sa.getCustomerId());
                        for (ServiceAgreement t : trips) {
                            RotaVisit rv = TripUtil.getTripAssignment(serviceManager.getRota(), t.getId());
                            if (rv != null) {
                                copyTripAndAssignment(t, rv, newTripId, moveDays);
                            }
                        }
                    }
                });
            }
            return menuItem;
        }

        /**
         * Copies one agreement and its visit into the new trip. The agreement keeps the original's
         * properties, with trip overwritten by the new number. The visit keeps the original route
         * and when value, but its anchor date moves forward by moveDays.
         */
        protected void copyTripAndAssignment(ServiceAgreement originalTrip, 
                RotaVisit originalAssignment, int newTripId, int moveDays) {

            // Works on a new TreeMap, so overwriting trip leaves the original agreement's property
            // map unchanged.
            Map<String, String> updateMap = new TreeMap<String, String>(originalTrip.getProperties());
            updateMap.put("trip", Integer.toString(newTripId));
            ServiceAgreement newSa = ServiceAgreementFactory.createServiceAgreement(UUID.randomUUID().toString(),
                    originalTrip, updateMap, Version.getNullVersion());
            serviceManager.getServiceAgreementService().setResource(newSa, serviceManager.getVersionModifier());
            
            LocalDate d = originalAssignment.getAnchorDate().plusDays(moveDays);
            WhenDate when = new WhenDate(d, originalAssignment.when());
            // The visit is saved with a modifier built from the null version, while the agreement
            // above uses the default modifier.
            VersionModifier vm = serviceManager.getVersionModifier(Version.getNullVersion());
            Map<String, String> properties = new TreeMap<String, String>(originalAssignment.getProperties());
            // firstdate and the planned state are not carried over to the copied visit. The
            // frequency is then set to the every-Nth-day kind, with N taken from the new agreement
            // by TripUtil.getDays.
            properties.remove("firstdate");
            properties.remove("tripPlannedProperty");
            RotaUtil.setFrequency(properties, new VisitFrequencyImpl(VisitFrequency.Kind.EveryNthDay,
                    1, 0, TripUtil.getDays(newSa)));
            RotaVisit rv = RotaVisitFactory.createRotaVisit(UUID.randomUUID().toString(), originalTrip.getCustomer(),
                    newSa, d, originalAssignment.getRoute(), when, properties, Version.getNullVersion());
            serviceManager.getRota().setResource(rv, vm);
        
        }

        /**
         * Each of the four items writes one acknowledgement state to all selected agreements. The
         * submenu is returned as a JMenuItem, so getPopupMenu adds it like any other item.
         */
        private JMenuItem getSetTripStatus(ServiceAgreement sa, 
                final List<ServiceAgreement> selectedResources) {
            JMenuItem menuItem = null;      
            JMenu submenu = new JMenu("Sæt status på de valgte besøg");
            
            menuItem = new JMenuItem("Uafklaret");
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setAcknowledgeStatus(selectedResources, ServiceAgreementAcknowledged.States.unacknowledged);
                }
            });

            submenu.add(menuItem);
            
            menuItem = new JMenuItem("Afsendt");
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setAcknowledgeStatus(selectedResources, ServiceAgreementAcknowledged.States.pending);
                }
            });
            
            submenu.add(menuItem);
            
            menuItem = new JMenuItem("Accepteret");
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setAcknowledgeStatus(selectedResources, ServiceAgreementAcknowledged.States.acknowledged);
                }
            });
            
            submenu.add(menuItem);
            
            menuItem = new JMenuItem("Afvist");
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setAcknowledgeStatus(selectedResources, ServiceAgreementAcknowledged.States.rejected);
                }
            });
            submenu.add(menuItem);

            return submenu;
        }

        /**
         * Groups are added in a fixed order, with separators between them: the planned switch, the
         * mail items, the employee and removal items, the status submenu, the trip-creation items,
         * and the history action. The three builders that return null when there is no trip id or
         * assignment are checked before their items are added.
         */
        public JMenu getPopupMenu(ServiceAgreement sa, final List<ServiceAgreement> selectedResources) {
            JMenu popupMenu = new JMenu();

            popupMenu.add(getTripPlanned(sa, selectedResources));

            popupMenu.addSeparator();
            popupMenu.add(getEmailEmployee(sa, selectedResources));
            popupMenu.add(getEmailProject(sa, selectedResources));

            popupMenu.addSeparator();
            popupMenu.add(getAssignEmployee(sa));
            popupMenu.add(getRemoveDispatch(sa));
            popupMenu.add(getRemoveTrip(sa));

            popupMenu.addSeparator();
            popupMenu.add(getSetTripStatus(sa, selectedResources));

            popupMenu.addSeparator();

            JMenuItem menu = getDuplicateTrip(sa);
            if (menu != null) popupMenu.add(menu);
            
            popupMenu.add(getAddTrip(sa));
            menu = getAddTripAssignEmployees(sa);
            if (menu != null) popupMenu.add(menu);
            
            menu = getCopyTrip(sa);
            if (menu != null) popupMenu.add(menu);
            
            popupMenu.addSeparator();
            ActionUtil.popupAdd(popupMenu, "showServiceAgreementHistoryAction", 
                    sa, GuiConstants.showHistory());
            return popupMenu;
        }        

        
        /**
         * Builds a route combo and removes routes already in use on this trip. A route counts as
         * in use when it is the route of the first rota visit of an active, non-deleted agreement
         * on the same trip and customer. The user chooses routes in the multi-resource editor, and
         * the chosen references become route ids for the overload below.
         */
        protected void addEmployeesToTrip(ServiceAgreement sa, RotaVisit v) {
            List<ServiceAgreement> l = tripUtil.getServiceAgreementByTrip(TripUtil.getTrip(sa),
                    sa.getCustomerId());
            RouteComboBox combo = new RouteComboBox(serviceManager, false);
            // Offer only employees that aren't already assigned to this trip
            l.stream()
                .filter(ActiveResource::isActive)
                .filter(a -> !a.getVersion().isDeleted())
                .map(a -> serviceManager.getRota().getResourcesBySource(ServiceAgreement.class, a.getId()))
                .filter(visits -> !visits.isEmpty())
                .map(visits -> visits.get(0))
                .map(RotaVisit::getRoute)
                .map(combo::getResourceById)
                .filter(Objects::nonNull)
                .forEach(combo::removeItem);
            AttributeMultipleResources<Route> cm = new AttributeMultipleResources<Route>(
                    owner, combo, "Route", "associatedEmployees");
            cm.onClick();
            // The selection is read from the editor after onClick returns, and each resource
            // reference gives one route id.
            Set<ResourceReference> references = ResourceReferenceUtil.getResourceReferences(cm.getValue());
            
            addEmployeesToTrip(sa, v, references.stream()
                    .map(ResourceReference::getReferenceId)
                    .collect(Collectors.toList()));

        }

        /**
         * For each route id, saves a copy of sa under a new UUID, then saves a visit for that copy
         * on the route, using v's anchor date, when value and properties. Each copy is stored
         * before the visit built from it. An empty list creates nothing.
         */
        protected void addEmployeesToTrip(ServiceAgreement sa, RotaVisit v, List<String> routeIds) {
            for (String routeId : routeIds) {
                ServiceAgreement newSa = ServiceAgreementFactory.createServiceAgreement(UUID.randomUUID().toString(),
                        sa, Version.getNullVersion());
                serviceManager.getServiceAgreementService().setResource(newSa, serviceManager.getVersionModifier());
                
                RotaVisit newTrip = RotaVisitFactory.createRotaVisit(UUID.randomUUID().toString(), newSa.getCustomer(),
                        newSa, v.getAnchorDate(), routeId, v.when(), v.getProperties(), Version.getNullVersion());
                serviceManager.getRota().setResource(newTrip, serviceManager.getVersionModifier());
                
                
            }
            
        }

        protected void resetEmployee() {
        }
        
        /**
         * Stores the enum constant's name as the acknowledged property; for example,
         * States.pending is stored as pending. Each agreement gets a modifier built from its own
         * version, and an empty list writes nothing.
         */
        private void setAcknowledgeStatus(List<ServiceAgreement> sas, ServiceAgreementAcknowledged.States state) {
            String ack = state.name();
            for (ServiceAgreement sa : sas) {
                VersionModifier versionModifier = serviceManager.getVersionModifier(sa.getVersion());
                serviceManager.getServiceAgreementService().setResourceProperty(sa.getId(), 
                        "acknowledged", 
                        ack, 
                        versionModifier);
            }
        }

}
