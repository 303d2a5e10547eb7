/*
 * Renders a VisitProfile as an HTML table with one column per week and one row per pair of key, by
 * default a resource group, and part of day. The public getHTMLTable picks the keys and the parts
 * of day each one has visits in. The protected overload then builds every row into a map, writes
 * the rows out in part-of-day order and can append a total row. Subclasses choose what a cell
 * shows through getCellContent, and may re-key rows by overriding getByKey and getRowName.
 */
package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceGroup;
import dk.jalrolix.dispatch.resource.ResourceProvider;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.util.Colors;
import dk.jalrolix.dispatch.version.NamedResource;

import java.awt.Color;
import java.time.LocalDate;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class VisitProfileHTML {


	public enum View
	{
		ALIGN_GROUPING,
		SORT_BY_NAME,
		SORT_BY_VISITS 
	};
	
	/**
	 * SORT_BY_VISITS orders each cell by count, highest first. The other two views order by name.
	 * ALIGN_GROUPING also keeps groupings without visits as "-" so every week lists the same
	 * groupings in the same order.
	 */
	protected View tableView = View.SORT_BY_VISITS; 
	private ResourceProvider<ResourceGroup> resourceGroupService;
	/**
	 * Supplies the default part-of-day filter, the order rows are written in and each part's row
	 * color.
	 */
	private PartOfDayUtil partOfDayUtil;
	private AttributeTranslater translater;
	/**
	 * Rows are per resource group; a subclass may key its rows otherwise when false.
	 */
	protected final boolean byResourceGroup;
	
	public VisitProfileHTML(ResourceProvider<ResourceGroup> resourceGroupService, PropertyService propertyService,
			AttributeTranslater translater, boolean byResourceGroup) {
		super();
		this.partOfDayUtil = new PartOfDayUtil(propertyService);
		this.resourceGroupService = resourceGroupService;
		this.translater = translater;
		this.byResourceGroup = byResourceGroup;
	}
	/**
	 * Without a translater the key itself is returned, so every week header reads the literal text
	 * WEEK.
	 */
	private String translate(Object key) {
		return translater != null ? translater.translate(key) : key.toString();
	}
	
	public void setTableView(View view) {
		this.tableView = view;
	}

	/**
	 * The content of one cell: the profile of one row and week.
	 */
	protected abstract String getCellContent(VisitProfile profile);

	/**
	 * Whether a last row sums all rows per week.
	 */
	protected boolean showTotalRow() {
		return false;
	}

	/**
	 * Falls back to the raw key when the resource provider has no resource for it.
	 */
	protected String getRowName(String rowKey) {
		return Optional.ofNullable(resourceGroupService.getResource(rowKey)).map(NamedResource::getName).orElse(rowKey);
	}

	/**
	 * Narrows the profile to one row key; a subclass overrides this together with getRowName when
	 * rows are not resource groups.
	 */
	protected VisitProfile getByKey(VisitProfile profile, String key) {
		return profile.byResourceGroup(key);
	}

	/**
	 * A null includeResourceGroups keeps every resource group of the profile; each kept group maps
	 * only to the parts of day it has visits in, so empty rows are never built.
	 */
	public String getHTMLTable(VisitProfile profile, Set<String> includeResourceGroups, List<PartOfDay> includePartOfDay,
			LocalDate from, LocalDate to) {
		
		Map<String,Set<PartOfDay>> partOfDayByResourceGroup = profile.getResourceGroups().stream()
			.filter(rg -> includeResourceGroups == null || includeResourceGroups.contains(rg))
			.collect(Collectors.toMap(Function.identity(), rg -> getByKey(profile, rg).getPartsOfDay()));
		
		return getHTMLTable(profile, partOfDayByResourceGroup, includePartOfDay, from, to);
	}

	protected String getHTMLTable(VisitProfile profile, Map<String,Set<PartOfDay>> partOfDayByKey, List<PartOfDay> includePartOfDay,
			LocalDate from, LocalDate to) {
		
		TemporalField woy = WeekFields.of(TimeUtility.locale).weekOfWeekBasedYear();
		
		List<LocalDate> weeks = VisitProfileUtil.getWeeks(from, to);

		// Keys are the part name, a tab, then the row key, with the header stored under "header";
		// the TreeMap only serves lookups, because output order is fixed further down.
		Map<String,List<String>> rows = new TreeMap<>();
		Map<String, Color> rowColors = new HashMap<>();
		
		List<String> header = new LinkedList<>();
		header.add("");
		// Each label is the translated WEEK text with {0} replaced by the week number, so with
		// "Week {0}" a date in week 7 gives "Week 7".
		header.addAll(weeks.stream().map(d -> translate("WEEK").replace("{0}",Integer.toString(d.get(woy)))).collect(Collectors.toList()));
		rows.put("header", header);
		
		// A null filter means every part of day known to partOfDayUtil.
		if (includePartOfDay==null)
			includePartOfDay=partOfDayUtil.getPartsOfDay();
		
		for (Map.Entry<String, Set<PartOfDay>> e :partOfDayByKey.entrySet())
		{
			Set<PartOfDay> partsPresent = e.getValue();
			
			// Keeps the filter's parts, in the filter's order, that this key actually has visits
			// in.
			List<PartOfDay> partsShown = includePartOfDay.stream().filter(partsPresent::contains).collect(Collectors.toList());
			
			for (PartOfDay partOfDay : partsShown )
			{
				
				String key = e.getKey();
				
				List<String> row = new LinkedList<>();
				row.add(getRowName(key) + " (" + partOfDay.getName() +")");

				VisitProfile myProfile = getByKey(profile, key).byPartOfDay(partOfDay);
				
				for (LocalDate week : weeks)
				{
					row.add(getCellContent(myProfile.byWeek(week)));
				}
				
				// Colors are stored per part name, so all rows of one part of day share a
				// background.
				rowColors.put(partOfDay.getName(),  partOfDayUtil.getColor(partOfDay));
				
				rows.put(partOfDay.getName() + "\t" + key, row);
				
			}

		}
		
		String table = toRow(rows.get("header"), Color.white);
		
		// Rows come out grouped by part of day in partOfDayUtil order, then in key order; a row
		// built for a part not listed there is never written.
		for (PartOfDay part: partOfDayUtil.getPartsOfDay())
		 for (String key : partOfDayByKey.keySet())
		  if (rows.containsKey(part.getName() + "\t" + key))
			 table += toRow(rows.get(part.getName() + "\t" + key), rowColors.get(part.getName()));
		
		// Total cells come from the whole profile, not only from the keys selected for the rows.
		if (showTotalRow()) {
			List<String> total = new LinkedList<>();
			total.add("Total");
			for (LocalDate week : weeks) {
				total.add(getCellContent(profile.byWeek(week)));
			}
			table += toRow(total, Color.white);
		}
		
		return "<html><table border=\"1\">" + table + "</table></html>";

	}
	
		
	/**
	 * A null color leaves the row without a bgcolor attribute; cell text is inserted as given, so
	 * content can carry its own markup.
	 */
	private static String toRow(List<String> content, Color col) {
		
		String color = "";
		
		if (col != null) {
			color = String.format("bgcolor=\"%s\"", Colors.toHex(col));
		}
		
		return "<tr " + color + ">" + 
					content.stream()
						.map(c -> "<td valign=\"top\" >" + c + "</td>")
						.collect(Collectors.joining())
				+ "</tr>";
	}


}
