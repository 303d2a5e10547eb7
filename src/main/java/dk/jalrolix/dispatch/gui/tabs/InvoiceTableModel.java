/*
 * Lists invoice candidates for a date range and a status filter. applyInvoiceFilter stores the
 * filter type and both dates and starts an asynchronous fetch. fetchResources then queries the
 * invoice service for each status and product type, and acceptResource keeps rows inside the
 * inclusive date range whose status matches. Both take their status list from the same helper, so
 * one filter type decides both what is fetched and what is shown.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.invoice.InvoiceCandidate;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class InvoiceTableModel extends ResourceTableModel<InvoiceCandidate> {

    public enum InvoiceFilterType {
        NONE, APPROVED, READY_FOR_APPROVAL, PENDING, APPROVED_AND_REPORTED, ALL;

        @Override
        public String toString() {
            return switch (this) {
                case APPROVED -> GuiConstants.approvedForBilling();
                case READY_FOR_APPROVAL -> GuiConstants.readyForApproval();
                case PENDING -> GuiConstants.unknownVisitStatus();
                case APPROVED_AND_REPORTED -> GuiConstants.reported();
                case ALL -> GuiConstants.all();
                default -> "";
            };
        }
    }


    private InvoiceFilterType showtype = InvoiceFilterType.NONE;
    private LocalDate from, to;

    public InvoiceTableModel(ServiceManager serviceManager) {
        super(serviceManager, InvoiceCandidate.class, null);
    }

    @Override
    protected boolean acceptResource(InvoiceCandidate ic) {
        // With either date missing, nothing is accepted. The range is inclusive at both ends, so a
        // candidate dated exactly on from or to is kept.
        if (to == null || from == null) {
            return false;
        }
        if (from.isAfter(ic.getDate())) {
            return false;
        }
        if (to.isBefore(ic.getDate())) {
            return false;
        }

        List<InvoiceCandidate.InvoiceStatus> types = getInvoiceStatusCorrespondingToCurrentInvoiceFilterType();

        return types.contains(ic.getStatus()) && super.acceptResource(ic);
    }

    /**
     * NONE and a null type give an empty list, so every row is rejected and nothing is fetched.
     * READY_FOR_APPROVAL reaches the default branch, and ALL yields four statuses.
     */
    private List<InvoiceCandidate.InvoiceStatus> getInvoiceStatusCorrespondingToCurrentInvoiceFilterType() {
        List<InvoiceCandidate.InvoiceStatus> list = new LinkedList<>();
        if (showtype != null) {
            switch (showtype) {
                case NONE -> {
                }
                case APPROVED -> list.add(InvoiceCandidate.InvoiceStatus.Approved);
                case PENDING -> list.add(InvoiceCandidate.InvoiceStatus.Pending);
                case APPROVED_AND_REPORTED -> list.add(InvoiceCandidate.InvoiceStatus.ApprovedAndReported);
                case ALL -> {
                    list.add(InvoiceCandidate.InvoiceStatus.Approved);
                    list.add(InvoiceCandidate.InvoiceStatus.ApprovedAndReported);
                    list.add(InvoiceCandidate.InvoiceStatus.Pending);
                    list.add(InvoiceCandidate.InvoiceStatus.ReadyForApproval);
                }
                default -> list.add(InvoiceCandidate.InvoiceStatus.ReadyForApproval);
            }
        }
        return list;
    }

    public void applyInvoiceFilter(InvoiceFilterType invoiceFilterType, LocalDate from, LocalDate to) {
        // The new values are stored and a fetch is started only when a date or the filter type
        // differs from the current one.
        if (Objects.equals(this.from, from) && Objects.equals(this.to, to)) {
            if (invoiceFilterType == showtype) {
                return;
            }
        }
        this.showtype = invoiceFilterType;
        this.from = from;
        this.to = to;

        fetchResourcesAsync();
    }

    @Override
    protected boolean fetchResourcesCondition() {
        // Needs both dates and a span of at most 40 days: to 40 days after from passes and 41 days
        // fails. A to date before from also passes.
        return from != null && to != null && !from.plusDays(40).isBefore(to);
    }

    @Override
    protected List<InvoiceCandidate> fetchResources() {
        // Lambdas need effectively final values, and reading the fields once gives every service
        // call the same pair of dates.
        LocalDate myTo = to;
        LocalDate myFrom = from;


        var status = getInvoiceStatusCorrespondingToCurrentInvoiceFilterType();
        // One service call is made per status and product type, and the results are concatenated
        // status by status. ALL makes 4 × 3 = 12 calls, and a single status makes 3.
        return status.stream().map(s -> Stream.of(InvoiceCandidate.ProductType.ServiceVisit, InvoiceCandidate.ProductType.Transport, InvoiceCandidate.ProductType.Other).map(type -> serviceManager.getInvoiceService().getInvoiceCandidates(type, myFrom, myTo, s)).flatMap(Collection::stream)).flatMap(e -> e).toList();
    }
}
