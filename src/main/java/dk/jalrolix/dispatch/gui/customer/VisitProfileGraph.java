/*
 * Builds a Swing chart panel of weekly bars per part of day, showing either distinct employee
 * counts or average visits per employee, with a dashed red goal level drawn over them. getGraph
 * picks the titles and the main and goal datasets from the type string, then always builds
 * matching visit-count and employee-count datasets. Each create helper loops over perspective
 * weeks and calls an add helper, and the add helpers count over a window of weekSpan weeks ending
 * at each week. createChart draws the main dataset as bars (index 0) and goals with a
 * LevelRenderer (index 1). Its label and tooltip generators read the two count datasets by the
 * bars' row and column indexes, so every dataset must share the same sorted part-of-day rows and
 * week-title columns.
 */
package dk.jalrolix.dispatch.gui.customer;

import dk.jalrolix.dispatch.customer.Customer;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.visitprofile.VisitProfile;
import dk.jalrolix.dispatch.visitprofile.VisitProfileUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.SubCategoryAxis;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LevelRenderer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/** Generates a visit profile graph. */
public class VisitProfileGraph {

    /**
     * Read only in createChart, where it seeds the PartOfDayUtil that maps row ids back to time
     * slots, names and colours.
     */
    private PropertyService propertyService;

    /** The type of graph. */
    public final static String EMPLYEE_COUNT = "emplyeeCount";
    /**
     * With this type, one extra column is appended after the weekly columns, aggregated over the
     * whole from-to span and carrying the real goals.
     */
    public final static String EMPLYEE_COUNT_PLUS_GOAL = "emplyeeCountGoal";
    public final static String EMPLYEE_GOAL = "emplyeeGoal";

    public VisitProfileGraph(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    /**
     * Any type string not matched below falls through to the visits-per-employee chart. from, to
     * and partsOfDay must be non-null, and weekCount should be at least 1 so the first week is not
     * after to.
     */
    public ChartPanel getGraph(Customer customer, VisitProfile profile, Map<PartOfDay, Double> goal, String selectedResourceGroup,
                               List<PartOfDay> partsOfDay, int weekCount, LocalDate from, LocalDate to, String type) {

        // Sort by id
        List<PartOfDay> sortedPartsOfDay = partsOfDay.stream()
            .sorted((a,b) -> a.getId().compareTo(b.getId()))
            .collect(Collectors.toList());

        // The first perspective date is weekCount-1 weeks before to, so weekCount 4 covers to and
        // the three weeks before it, and weekCount 1 starts at to itself.
        List<LocalDate> weeks = VisitProfileUtil.getWeeks(to.minusWeeks(weekCount-1), to);

        String title, measureTitle;
        DefaultCategoryDataset dataset, datasetGoal, datasetVisits, datasetEmployees;
        // Number of weeks to keep the history from. diff + 1
        int _weekSpan = (int) ChronoUnit.WEEKS.between(from, to) + 1;
        // _weekSpan counts whole weeks, truncated, plus one: from 28 days before to gives 4+1=5,
        // while 27 days before gives 3+1=4. weekSpan may be narrowed per type, while _weekSpan
        // keeps the full span.
        int weekSpan = _weekSpan;
        boolean showVisitPerEmployee;
        // For the count types each weekly column counts only its own week, because weekSpan is
        // forced to 1 below.
        if (EMPLYEE_COUNT.equals(type) || EMPLYEE_COUNT_PLUS_GOAL.equals(type)) {
            showVisitPerEmployee = false;
            title = "Forskellige medarbejdere";
            measureTitle = "Antal medarbejdere";
            // Do not keep week history
            weekSpan = 1;
            dataset = datasetEmployeeCount(profile, selectedResourceGroup, sortedPartsOfDay, weekSpan, weeks);
            // The empty map makes every weekly goal cell null, so no goal level is drawn on the
            // weekly columns.
            datasetGoal = datasetEmployeeCountGoals(profile, selectedResourceGroup, Map.of(), sortedPartsOfDay, weekSpan, weeks);
            if (EMPLYEE_COUNT_PLUS_GOAL.equals(type)) {
                // Adds one column titled by title(to, _weekSpan), such as "Mål 7-10", which counts
                // distinct employees across the whole span. If _weekSpan is 1, the title equals
                // the last weekly title, and addValue replaces that column's values instead of
                // adding a new column.
                addEmployeeCount(dataset, profile, selectedResourceGroup, sortedPartsOfDay, _weekSpan, to);
                addEmployeeCountGoals(datasetGoal, profile, selectedResourceGroup, goal, sortedPartsOfDay, _weekSpan, to);
            }
        }
        else if (EMPLYEE_GOAL.equals(type)) {
            showVisitPerEmployee = false;
            title = "Målopfyldelse, historik";
            measureTitle = "Antal medarbejdere";
            dataset = datasetEmployeeCount(profile, selectedResourceGroup, sortedPartsOfDay, weekSpan, weeks);
            datasetGoal = datasetEmployeeCountGoals(profile, selectedResourceGroup, goal, sortedPartsOfDay, weekSpan, weeks);
        }
        else {
            showVisitPerEmployee = true;
            title = "Beøg per medarbejder";
            measureTitle = "Antal besøg";
            dataset = datasetVisitsPerEmployee(profile, selectedResourceGroup, sortedPartsOfDay, weekSpan, weeks);
            datasetGoal = datasetVisitsPerEmployeeGoal(profile, selectedResourceGroup, goal, sortedPartsOfDay, weekSpan, weeks);
        }
        // Built with the same weekSpan and weeks as the main dataset, so its rows and columns line
        // up index for index with the bars for labels and tooltips.
        datasetVisits = datasetVisitCount(profile, selectedResourceGroup, sortedPartsOfDay, weekSpan, weeks);
        datasetEmployees = datasetEmployeeCount(profile, selectedResourceGroup, sortedPartsOfDay, weekSpan, weeks);
        // The span column is appended to these datasets too, so labels and tooltips for that extra
        // bar column find matching cells.
        if (EMPLYEE_COUNT_PLUS_GOAL.equals(type)) {
            addVisitCount(datasetVisits, profile, selectedResourceGroup, sortedPartsOfDay, _weekSpan, to);
            addEmployeeCount(datasetEmployees, profile, selectedResourceGroup, sortedPartsOfDay, _weekSpan, to);
        }

        JFreeChart chart = createChart(title, measureTitle, customer, dataset, datasetGoal,
                datasetVisits, datasetEmployees, showVisitPerEmployee);

        ChartPanel chartPanel = new ChartPanel(chart);

        return chartPanel;
    }

    /* Returns the title for x values, given the perspective date d. */
    private String title(LocalDate d, int weekSpan) {
        // Week numbers come from the week-based year of TimeUtility.locale. For d in week 10,
        // weekSpan 4 gives "Mål 7-10" and weekSpan 1 gives "Uge 10". Across a year boundary the
        // start can be larger than the end, as in "Mål 51-2".
        TemporalField woy = WeekFields.of(TimeUtility.locale).weekOfWeekBasedYear();
        String prefix;
        if (weekSpan > 1)
            prefix = "Mål " + Integer.toString(d.minusWeeks(weekSpan-1).get(woy)) + "-";
        else
            prefix = "Uge ";
        return prefix + Integer.toString(d.get(woy));
    }

    /* Creates planned employee count dataset. */
    private DefaultCategoryDataset datasetEmployeeCount(VisitProfile profile, String resourceGroup,
                                                        List<PartOfDay> partsOfDay, int weekSpan, List<LocalDate> weeks) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Each week adds one column holding a value for every part of day, in list order.
        weeks.forEach(d -> addEmployeeCount(dataset, profile, resourceGroup, partsOfDay, weekSpan, d));
        return dataset;
    }

    /* Add planned employee count dataset.*/
    private void addEmployeeCount(DefaultCategoryDataset dataset, VisitProfile profile, String resourceGroup,
                                  List<PartOfDay> partsOfDay, int weekSpan, LocalDate week) {
        // All counting works on the sub-profile for the selected resource group.
        VisitProfile myProfile = profile.byResourceGroup(resourceGroup);
        for (PartOfDay partOfDay : partsOfDay) {
            int employees = countEmployees(myProfile, partOfDay, week, weekSpan);
            // The row key is the part-of-day id and the column key is the week title, and
            // createChart depends on this keying.
            dataset.addValue(employees, partOfDay.getId(), title(week, weekSpan));
        }
    }

    /* Counts visits for the given partOfDay, where the given date is the perspective date. */
    private int countVisits(VisitProfile myProfile, PartOfDay partOfDay, LocalDate d, int weekSpan) {
        // Walks back from the perspective week (i=0) through weekSpan weeks and sums every
        // per-grouping-id count. With weekSpan 2, counts {a:3, b:1} and {a:2} give 6. No entries
        // at all give 0.
        return IntStream.range(0, weekSpan)
            .mapToObj(i -> myProfile.byWeek(d.minusWeeks(i))
                      .byPartOfDay(partOfDay)
                      .getCountByGroupingId()
                      .values())
            .flatMap(Collection::stream)
            .reduce(Integer::sum)
            .orElse(0);
    }

    /* Counts employees for the given partOfDay, where the given date is the perspective date. */
    private int countEmployees(VisitProfile myProfile, PartOfDay partOfDay, LocalDate d, int weekSpan) {
        // Unlike countVisits, an id seen in several weeks counts once. With weekSpan 2, ids {a, b}
        // and {a} give 2, relying on the equals of the id type.
        return (int) IntStream.range(0, weekSpan)
            .mapToObj(i -> myProfile.byWeek(d.minusWeeks(i))
                      .byPartOfDay(partOfDay)
                      .getGroupingIds())
            .flatMap(Collection::stream)
            .distinct()
            .count();
    }

    /* Calculates avg visits per employee. */
    private DefaultCategoryDataset datasetVisitsPerEmployee(VisitProfile profile, String resourceGroup,
                                                            List<PartOfDay> partsOfDay, int weekSpan, List<LocalDate> weeks) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Part of day is the outer loop here, but the first row still inserts all week columns in
        // order, so column order matches the other datasets.
        VisitProfile myProfile = profile.byResourceGroup(resourceGroup);
        for (PartOfDay partOfDay : partsOfDay) {
            weeks.forEach(d -> {
                    int visits = countVisits(myProfile, partOfDay, d, weekSpan);
                    int employees = countEmployees(myProfile, partOfDay, d, weekSpan);
                    // Zero employees gives 0 instead of dividing by zero. For example, 6 visits
                    // over 2 employees gives 3.0.
                    double c = (employees > 0) ? (double) visits / (double) employees : 0;
                    dataset.addValue(c, partOfDay.getId(), title(d, weekSpan));
                });
        }

        return dataset;
    }

    /* Creates employee goal dataset. */
    private DefaultCategoryDataset datasetEmployeeCountGoals(VisitProfile profile, String resourceGroup,
                                                             Map<PartOfDay, Double> goal,
                                                             List<PartOfDay> partsOfDay, int weekSpan, List<LocalDate> weeks) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        weeks.forEach(d -> addEmployeeCountGoals(dataset, profile, resourceGroup, goal, partsOfDay, weekSpan, d));
        return dataset;
    }

    /* Adds employee goal dataset. */
    private void addEmployeeCountGoals(DefaultCategoryDataset dataset, VisitProfile profile, String resourceGroup,
                                       Map<PartOfDay, Double> goal,
                                       List<PartOfDay> partsOfDay, int weekSpan, LocalDate week) {
        for (PartOfDay partOfDay : partsOfDay) {
            // A part of day with no goal yields a null cell, so no level is drawn for it.
            Number g = Optional.ofNullable(goal.get(partOfDay)).orElse(null);
            dataset.addValue(g, partOfDay.getId(), title(week, weekSpan));
        }
    }

    /* Calculates visit goal dataset */
    private DefaultCategoryDataset datasetVisitsPerEmployeeGoal(VisitProfile profile, String resourceGroup,
                                                                Map<PartOfDay, Double> goal,
                                                                List<PartOfDay> partsOfDay, int weekSpan, List<LocalDate> weeks) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        for (PartOfDay partOfDay : partsOfDay) {
            // Unlike the employee goals, a missing goal becomes 0.0, so a level is drawn at zero.
            // The same goal value is repeated in every week column.
            double g = Optional.ofNullable(goal.get(partOfDay)).orElse(0.0);
            weeks.forEach(d -> dataset.addValue(g, partOfDay.getId(), title(d, weekSpan)));
        }

        return dataset;
    }

    /** Creates visit count dataset. */
    private DefaultCategoryDataset datasetVisitCount(VisitProfile profile, String resourceGroup,
                                                     List<PartOfDay> partsOfDay, int weekSpan, List<LocalDate> weeks) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        weeks.forEach(d -> addVisitCount(dataset, profile, resourceGroup, partsOfDay, weekSpan, d));
        return dataset;
    }

    /* Adds visit count dataset. */
    private void addVisitCount(DefaultCategoryDataset dataset, VisitProfile profile, String resourceGroup,
                               List<PartOfDay> partsOfDay, int weekSpan, LocalDate week) {
        // Same keying as addEmployeeCount, so visit and employee cells for one bar sit at the same
        // row and column.
        VisitProfile myProfile = profile.byResourceGroup(resourceGroup);
        for (PartOfDay partOfDay : partsOfDay) {
            int visits = countVisits(myProfile, partOfDay, week, weekSpan);
            dataset.addValue(visits, partOfDay.getId(), title(week, weekSpan));
        }
    }

    /**
     * The count datasets and showVisitPerEmployee are captured by the anonymous label and tooltip
     * generators, which run later, whenever the panel paints or shows a tooltip.
     */
    private JFreeChart createChart(String title, String measureTitle,
                                   Customer customer,
                                   CategoryDataset dataset, CategoryDataset datasetGoal,
                                   CategoryDataset datasetVisitCount, CategoryDataset datasetEmployeeCount,
                                   boolean showVisitPerEmployee) {
        // The chart theme is static state in ChartFactory, so setting it here affects every chart
        // created afterwards through the factory.
        ChartFactory.setChartTheme(StandardChartTheme.createLegacyTheme());

        JFreeChart chart = ChartFactory.createBarChart(title, "Uger", measureTitle,
                                                       dataset, PlotOrientation.VERTICAL,
                                                       false, false, false);

        CategoryPlot plot = chart.getCategoryPlot();
        // Goal
        plot.setDataset(1, datasetGoal);
        final LevelRenderer goalRenderer = new LevelRenderer();
        // Dashed line
        BasicStroke dashed = new BasicStroke(2,                  // Width
                                             BasicStroke.CAP_BUTT,
                                             BasicStroke.JOIN_MITER,
                                             10,                  // Miter Limit
                                             new float[] {2}, // Dash pattern
                                             0);                 // Dash phase
        // Stroke and paint are set once for each goal row present now, so every goal series is
        // drawn as a red dashed level.
        for (int i=0; i<datasetGoal.getRowCount(); i++) {
            goalRenderer.setSeriesStroke(i, dashed);
            goalRenderer.setSeriesPaint(i, Color.RED);
        }
        // No margin between items in a category
        goalRenderer.setItemMargin(0);
        plot.setRenderer(1, goalRenderer);
        // FORWARD renders dataset 0 before dataset 1, so the goal levels are painted on top of the
        // bars.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        chart.setBackgroundPaint(new Color(214, 217, 223));
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);

        // x-axis
        SubCategoryAxis domainAxis = new SubCategoryAxis(" ");

        // No space between bars within a category
        BarRenderer barrenderer = (BarRenderer) plot.getRenderer();
        // createBarChart installs a BarRenderer on index 0, which makes this cast hold.
        barrenderer.setItemMargin(0);
        // A total of 20% of the axis length is spread over the gaps between week categories.
        domainAxis.setCategoryMargin(0.2);

        // Add time slots
        PartOfDayUtil partOfDayUtil = new PartOfDayUtil(propertyService);
        // Row keys are part-of-day ids and are mapped back to PartOfDay objects. Ids with no time
        // slot are dropped, so the sub-category labels follow the dataset row order.
        List<PartOfDay> rowkeys = (List<PartOfDay>)
            dataset.getRowKeys().stream()
            .map(id -> partOfDayUtil.getTimeSlot(id.toString()))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

        for (PartOfDay p : rowkeys)
            domainAxis.addSubCategory(p.getName());

        plot.setDomainAxis(domainAxis);

        // y-axis
        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Counts are whole numbers, so the axis shows only integer ticks.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // Leaves 15% headroom above the tallest bar so that its label above the bar still fits.
        rangeAxis.setUpperMargin(0.15);

        // Bars and values
        CategoryItemRenderer renderer = plot.getRenderer();
        renderer.setSeriesItemLabelsVisible(0, Boolean.TRUE);
        int i = 0;

        for (PartOfDay p : rowkeys) {
            // Series index i pairs each bar row with the colour of the matching part of day in
            // rowkeys order.
            renderer.setSeriesPaint(i++, partOfDayUtil.getColor(p));
        }

        // Visible numbers above bars
        renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setDefaultItemLabelsVisible(true);

        // The label anchor sits just above the bar top, and the text's bottom centre is placed
        // there.
        ItemLabelPosition position = new ItemLabelPosition(
                                                           ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER);
        renderer.setDefaultPositiveItemLabelPosition(position);

        renderer.setDefaultItemLabelGenerator(
                                              new CategoryItemLabelGenerator() {
                                                  @Override
                                                  public String generateRowLabel(CategoryDataset dataset, int row) {
                                                      return null;
                                                  }

                                                  @Override
                                                  public String generateColumnLabel(CategoryDataset dataset, int column) {
                                                      return null;
                                                  }

                                                  @Override
                                                  public String generateLabel(CategoryDataset dataset, int row, int column) {
                                                      // The label reads "employees / visits" from the
                                                      // count datasets at the bar's own cell. Bars with
                                                      // value 0 or less get an empty label, so empty weeks
                                                      // stay unlabelled.
                                                      if (dataset.getValue(row, column).intValue()>0)
                                                          return
                                                              datasetEmployeeCount.getValue(row, column).intValue()
                                                              + " / "
                                                              + datasetVisitCount.getValue(row, column).intValue();
                                                      else
                                                          return "";
                                                  }

                                              }
                                              );

        renderer.setDefaultToolTipGenerator(
                                            new StandardCategoryToolTipGenerator(){
                                                @Override
                                                public String generateToolTip(CategoryDataset dataset, int row, int column) {
                                                    // Builds an HTML tooltip from the customer name, the
                                                    // lowercased week title and slot name, and the
                                                    // counts at the same cell. When showVisitPerEmployee
                                                    // is set, the average is truncated by intValue, so
                                                    // 2.5 shows as 2.
                                                    return "<html>"+ customer.getFullName() + ", "
                                                        + dataset.getColumnKey(column).toString().toLowerCase() + ", "
                                                        + partOfDayUtil.getTimeSlot(dataset.getRowKey(row).toString()).toString().toLowerCase() + "vagten:"
                                                        +"<br/>" + datasetEmployeeCount.getValue(row, column).intValue() + " forskellige medarbejdere"
                                                        + " til " + datasetVisitCount.getValue(row, column).intValue() + " besøg"
                                                        + "<br/>"
                                                        + (showVisitPerEmployee ?
                                                           dataset.getValue(row, column).intValue() + " besøg per medarbejder"
                                                           : "")
                                                        + "</html>"
                                                        ;
                                                }
                                            }
                                            );

        goalRenderer.setDefaultToolTipGenerator(
                                                new StandardCategoryToolTipGenerator(){
                                                    @Override
                                                    public String generateToolTip(CategoryDataset dataset, int row, int column) {
                                                        // %.0f rounds the goal half up, so 2.5 shows as 3.
                                                        // This goal tooltip applies only to the level
                                                        // renderer on dataset 1.
                                                        return "<html>Målet for " + customer.getFullName()
                                                            + " i "
                                                            + partOfDayUtil.getTimeSlot(dataset.getRowKey(row).toString()).toString().toLowerCase() + "vagten:"
                                                            +String.format("<br/>Max %.0f", dataset.getValue(row, column)) + " forskellige medarbejdere set over 4 uger</html>";
                                                    }
                                                }
                                                );

        return chart;
    }

}
