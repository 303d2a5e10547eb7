/*
 * Toolbar for a table of rota visits that can be narrowed to one service agreement. The
 * constructor turns off the resource group filter, stores the model and the flag, and then builds
 * the component row. When the flag is set, choosing an agreement in the combo box passes it to the
 * model as its source, which changes what the table lists. Row popups add a history entry to the
 * inherited menu.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.actions.ActionUtil;
import dk.jalrolix.dispatch.gui.combobox.ResourceSelectionListener;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.rota.RotaVisitByServiceAgreementTableModel;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.rota.RotaVisit;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;

public class RotaVisitByServiceAgreementTableToolbar extends ResourceTableToolbar<RotaVisit> implements ResourceTableListener {
    
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as the concrete model type because the selector's listener calls setSource on it.
	 */
	private RotaVisitByServiceAgreementTableModel visitTableModel;

    private boolean includeServiceAgreementSelector;
    
	public RotaVisitByServiceAgreementTableToolbar(ResourceTable<RotaVisit> table, RotaVisitByServiceAgreementTableModel visitByServiceAgreementTableModel, ServiceManager serviceManager, boolean includeServiceAgreementSelector) {
		super(table, visitByServiceAgreementTableModel, serviceManager);
        enableResourceGroupFilter(false);
        visitTableModel = visitByServiceAgreementTableModel;
        this.includeServiceAgreementSelector = includeServiceAgreementSelector;
        // Must come after the flag is assigned, because building the component list reads the flag
        // to decide whether to add the selector.
        setComponentList(getRotaVisitBySourceToolbarComponents());
    }

    protected List<Component> getRotaVisitBySourceToolbarComponents(){
        List<Component> components = new LinkedList<>();
        // The label and combo box are added first, so they sit at the front of the row, ahead of
        // the shared filter, include-deleted, report and export controls.
        if (includeServiceAgreementSelector) {
            dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox serviceAgreementComboBox = new dk.jalrolix.dispatch.gui.combobox.ServiceAgreementComboBox(serviceManager, true);
            serviceAgreementComboBox.addSelectionListener(new ResourceSelectionListener<dk.jalrolix.dispatch.admin.ServiceAgreement>() {
                @Override
                public void resourceSelected(dk.jalrolix.dispatch.admin.ServiceAgreement resource) {
                    visitTableModel.setSource(resource);
                }
            });

            components.add(new JLabel(GuiConstants.serviceAgreements() + ": "));
            components.add(serviceAgreementComboBox);
        }
        components.addAll(List.of(
                filterLabel,
                filterText,
                getIncludeDeleted(),
                reportCombo,
                reportButton,
                exportButton
        ));
        return components;
    }

    @Override
    protected JMenu getPopupMenu(RotaVisit resource) {
        JMenu popupMenu = super.getPopupMenu(resource);

        // Extends the inherited popup rather than replacing it, so the base entries stay and
        // history comes after them.
        ActionUtil.popupAdd(popupMenu, "showRotaVisitHistoryAction", resource, GuiConstants.showHistory());

        return popupMenu;
    }

}
