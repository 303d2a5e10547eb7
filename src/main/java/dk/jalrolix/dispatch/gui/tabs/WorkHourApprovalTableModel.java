/*
 * Narrows the inherited duty-roster rows to activity logs whose approval status fits the filter
 * chosen in the toolbar. showtype holds that filter. The three-argument applyFilter stores it and
 * then reruns the date filter, and acceptResource checks each log's status against the list that
 * showtype maps to. The initial None maps to an empty list, so no rows pass until another filter
 * is chosen.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.dutyroster.DutyDayApprovalStatus;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

public class WorkHourApprovalTableModel extends DutyRosterTableModel {

    /**
     * toString supplies the localized labels shown in the combo box, and None gets no label text.
     */
    public enum FilterType {
        None,
        Approved,
        ReadyForApproval,
        Pending,
        ApprovedAndReported,
        All;

        @Override
        public String toString() {
            switch (this) {
                case Approved -> {
                    return GuiConstants.approvedForSalery();
                }
                case ReadyForApproval -> {
                    return GuiConstants.readyForApproval();
                }
                case Pending -> {
                    return GuiConstants.pending();
                }
                case ApprovedAndReported -> {
                    return GuiConstants.reported();
                }
                case All -> {
                    return GuiConstants.all();
                }
            }
            return "";
        }
    }

    /**
     * A null value here makes the two-argument applyFilter return at once and turns the status
     * list empty.
     */
    private FilterType showtype = FilterType.None;

    public WorkHourApprovalTableModel(ServiceManager serviceManager) {
        super(serviceManager, "activityTab");
    }

    @Override
    protected boolean allowEmptyEmployee() {
        return true;
    }

    /**
     * The base checks run first, and only logs that pass them are tested against the status list.
     */
    @Override
    protected boolean acceptResource(ActivityLog dd) {
        if (!super.acceptResource(dd)) {
            return false;
        }

        List<DutyDayApprovalStatus> types = getApprovalStatusCorrespondingToCurrentFilterType();
        return types.contains(DutyDayApprovalStatus.getStatus(dd));
    }

    /**
     * For example, ReadyForApproval has no case of its own, so it falls to default and matches
     * both ReadyForApproval and Pending, while All matches all four statuses and None matches
     * nothing.
     */
    private List<DutyDayApprovalStatus> getApprovalStatusCorrespondingToCurrentFilterType() {
        List<DutyDayApprovalStatus> list = new LinkedList<>();
        if (showtype != null) {
            switch (showtype){
                case None -> {}
                case Approved -> { list.add(DutyDayApprovalStatus.Approved); }
                case Pending -> { list.add(DutyDayApprovalStatus.Pending); }
                case ApprovedAndReported -> {list.add(DutyDayApprovalStatus.ApprovedAndReported);}
                case All-> {
                    list.add(DutyDayApprovalStatus.Approved);
                    list.add(DutyDayApprovalStatus.ApprovedAndReported);
                    list.add(DutyDayApprovalStatus.Pending);
                    list.add(DutyDayApprovalStatus.ReadyForApproval);
                }
                default -> {
                    list.add(DutyDayApprovalStatus.ReadyForApproval);
                    list.add(DutyDayApprovalStatus.Pending);
                }
            }
        }
        return list;
    }


    /**
     * With a null filter the refresh is skipped, so the rows already shown stay as they are.
     */
    @Override
    public void applyFilter(LocalDate from, LocalDate to) {
        if(showtype == null) {
            return;
        }
        super.applyFilter(from, to);
    }


    /**
     * The filter is stored before delegating so that the null check and the status matching both
     * see the new value.
     */
    public void applyFilter(FilterType filter, LocalDate from, LocalDate to) {
        this.showtype = filter;
        applyFilter(from, to);
    }

}
