/*
 * Builds a service agreement table whose columns are the given report's own attributes followed by
 * one generated column per week. The week range, part of day and percentage mode live in fields.
 * Each setter stores its value and rebuilds the columns through setReport(getCurrentReport()).
 * getColumnName turns date-named columns into week titles. Activity log refresh events refresh the
 * row matching the log's source id.
 */
package dk.jalrolix.dispatch.gui.tabs;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.fulfillment.attributes.ServiceAgreementPackageByWeek;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.gui.language.ReportConstants;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.resource.ResourceAttribute;
import dk.jalrolix.dispatch.resource.ResourceReport;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

public class ServicePackageMemberTableModel extends ServiceAgreementTableModel {

    /**
     * Serves as both id and name of every report this model builds, and is passed to the
     * superclass.
     */
    private static final String REPORT_ID = "tabServicePackage";

    private LocalDate intervalFrom;
    private LocalDate intervalTo;
    private PartOfDay partOfDay;

    /**
     * Held in a field so the handler registered in the constructor is one fixed instance.
     */
    private EventHandler<VersionRefreshResourceEvent<ActivityLog>> activityHandler = this::onActivityUpdated;
    private boolean showPercentage;

    public ServicePackageMemberTableModel(ServiceManager serviceManager) {
        super(serviceManager, REPORT_ID);
        serviceManager.getActivityService().resourceUpdated().addRefreshHandler(activityHandler);
    }

    public void updateWeekInterval(LocalDate from, LocalDate to) {
        this.intervalFrom = from;
        this.intervalTo = to;
        // The columns are rebuilt from the current report so the new range takes effect; the two
        // setters below work the same way.
        setReport(getCurrentReport());
    }
    public void updatePartOfDay(PartOfDay partOfDay) {
        this.partOfDay = partOfDay;
        setReport(getCurrentReport());
    }
    public void showPercentage(boolean showPercentages) {
        this.showPercentage = showPercentages;
        setReport(getCurrentReport());
    }
    
    @Override
    public void setReport(ResourceReport<? extends ServiceAgreement> report) {
        List<ResourceAttribute<ServiceAgreement>> attributes = new LinkedList<>();
        List<String> attributesNameKeys = new LinkedList<>();

        LocalDate start;
        LocalDate to;
        if (intervalFrom != null && intervalTo != null) {
            // Snaps the start to the Monday of its ISO week, so a Wednesday start moves back two
            // days; the end is used as given, and an end before that Monday yields no week
            // columns.
            start = intervalFrom.with(DayOfWeek.MONDAY);
            to = intervalTo;
        } else {
            // if no interval is set then set one automatically
            start = LocalDate.now().minusWeeks(4).with(DayOfWeek.MONDAY);
            to = start.plusWeeks(6);
        }

        if (report != null) {
            report.getAttributes().forEach(p -> {
                // Drops week attributes already in the report, so rebuilding from a report with
                // week columns does not duplicate them.
                if (!(p instanceof ServiceAgreementPackageByWeek)) {
                    attributes.add((ResourceAttribute<ServiceAgreement>) p);
                    attributesNameKeys.add(p.getId());
                }
            });
        }

        // one column per week in the interval
        while (!start.isAfter(to)) {
            // Each week column gets its own attribute bound to that week's Monday, then the
            // current part of day and percentage mode.
            ServiceAgreementPackageByWeek e = new ServiceAgreementPackageByWeek(serviceManager.getVisitProfilePackageProvider(), serviceManager.getActivityService(), start, serviceManager.getServicePackageService());
            e.setPartOfDay(partOfDay);
            e.setTranslater(GuiConstants.getInstance());
            e.showPercentage(showPercentage);
            attributes.add(e);
            attributesNameKeys.add(e.getId());
            start = start.plusDays(7);
        }
        
        ResourceReport<ServiceAgreement> r = new ResourceReport<>(REPORT_ID, REPORT_ID, attributes, attributesNameKeys, false);
        super.setReport(r);
    }
    
    @Override
    public String getColumnName(int column) {
        try {
            // Week columns have ids that parse as ISO dates, and these are shown as a week number
            // under TimeUtility.locale week rules; any other name fails to parse and is translated
            // instead.
            String name = columnNames.get(column);
            LocalDate d = LocalDate.parse(name);
            TemporalField woy = WeekFields.of(TimeUtility.locale).weekOfWeekBasedYear();
            int week = d.get(woy);
            String title = GuiConstants.week(week);
            return title;
        } catch (DateTimeParseException ex) {
            return ReportConstants.translate(attributeFactory.getAttributeSetId(), columnNames.get(column));
        }
    }
    
    private void onActivityUpdated(Object source, VersionRefreshResourceEvent<ActivityLog> e) {
        ActivityLog al = e.getValue().getResource();

        // Runs the refresh on the Swing event dispatch thread, where table model changes belong.
        SwingUtilities.invokeLater(() -> {
            refreshRow(al.getSourceId());
        });
    }

}
