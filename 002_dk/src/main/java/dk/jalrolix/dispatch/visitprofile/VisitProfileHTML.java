package dk.jalrolix.dispatch.visitprofile;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AttributeTranslater;
import dk.jalrolix.dispatch.resource.ResourceGroupService;
import dk.jalrolix.dispatch.role.Role;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.time.PartOfDay;
import dk.jalrolix.dispatch.time.PartOfDayUtil;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.util.Colors;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.NamedResource;

import java.awt.Color;
import java.time.LocalDate;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Renders a visit profile as an HTML table. It has one header row of weeks, one row per part of
 * day that has data, and one cell per week listing employees with their visit counts.
 */
public class VisitProfileHTML {


	public enum View
	{
		ALIGN_EMPLOYEE,
		SORT_BY_NAME,
		SORT_BY_VISITS 
	};
	
	/**
	 * SORT_BY_VISITS orders each cell by count, highest first. The other two views order by name.
	 * ALIGN_EMPLOYEE also keeps employees without visits as "-" so every week lists the same
	 * employees in the same order.
	 */
	private View tableView = View.SORT_BY_VISITS; 
	private ResourceGroupService resourceGroupService;
	private EmployeeService employeeService;
	private RoleService roleService;
	private PartOfDayUtil partOfDayUtil;
	private AttributeTranslater translater;
	
	public VisitProfileHTML(ResourceGroupService resourceGroupService, EmployeeService employeeService,
			RoleService roleService, PropertyService propertyService, AttributeTranslater translater) {
		super();
		this.partOfDayUtil = new PartOfDayUtil(propertyService);
		this.resourceGroupService = resourceGroupService;
		this.employeeService = employeeService;
		this.roleService = roleService;
		this.translater = translater;
	}
	private String translate(Object key) {
		// With no translater the key text is used as is, so the week header shows "WEEK" without a
		// week number.
		return translater != null ? translater.translate(key) : key.toString();
	}
	
	public void setTableView(View view) {
		this.tableView = view;
	}
	public String getHTMLTable(VisitProfile profile, Set<String> includeResourceGroups, List<PartOfDay> includePartOfDay,
			LocalDate from, LocalDate to) {
		
		TemporalField woy = WeekFields.of(TimeUtility.locale).weekOfWeekBasedYear();
		
		List<LocalDate> weeks = VisitProfileUtil.getWeeks(from, to);

		
		// A null includeResourceGroups means every group in the profile is shown. toMap throws if
		// two groups resolve to the same id.
		Map<String,String> resourceGroups = profile.getResourceGroups().stream()
			.filter(rg -> includeResourceGroups == null || includeResourceGroups.contains(rg))
			.map(resourceGroupService::getResource)
			.collect(Collectors.toMap(AbstractAbstractResource::getId, NamedResource::getName));

		Map<String,Set<PartOfDay>> partOfDayByResourceGroup = resourceGroups.keySet().stream()
			.collect(Collectors.toMap(Function.identity(), rg -> profile.byResourceGroup(rg).getPartsOfDay()));
		
	
		
		// Key order here does not matter; the output order is set by the loop over configured
		// parts of day at the end.
		Map<String,List<String>> rows = new TreeMap<>();
		Map<String, Color> rowColors = new HashMap<>();
		
		List<String> header = new LinkedList<>();
		header.add("");
		header.addAll(weeks.stream().map(d -> translate("WEEK").replace("{0}",Integer.toString(d.get(woy)))).collect(Collectors.toList()));
		rows.put("header", header);
		
		
		
		// A null list means all configured parts of day.
		if (includePartOfDay==null)
			includePartOfDay=partOfDayUtil.getPartsOfDay();
		
		for (Map.Entry<String, Set<PartOfDay>> e :partOfDayByResourceGroup.entrySet())
		{
			Set<PartOfDay> partsPresent = e.getValue();
			
			// Keeps the order of includePartOfDay and drops parts with no data for this group.
			List<PartOfDay> partsShown = includePartOfDay.stream().filter(partsPresent::contains).collect(Collectors.toList());
			
			for (PartOfDay partOfDay : partsShown )
			{
				
				String resourceGroup = e.getKey();
				
				List<String> row = new LinkedList<>();
				row.add(resourceGroups.get(resourceGroup) + " (" + partOfDay.getName() +")");

				
				// Role abbreviations shown after an employee's name
				Function<Employee,String> abbrevationMap = (emp) ->{
					if (roleService!= null)
					{ 
						String abbr= RoleUtil.getRoles(emp).stream()
						.map(roleRef->(Role) roleService.getResource(roleRef.getReferenceId()))
						.map(rs->rs.getProperty("visitprofileAbbrevation"))
						.filter(Objects::nonNull)
						.collect(Collectors.joining(","));
						return abbr.isEmpty() ? "" : " (" + abbr + ")";
					}
					else
						return "";
				};
				
				VisitProfile myProfile = profile.byResourceGroup(resourceGroup).byPartOfDay(partOfDay);
				// The same employee set is used for every week, which lets ALIGN_EMPLOYEE line up
				// cells across weeks.
				Set<String> employees = myProfile.getVisitCountByEmployee().keySet();
				Map<String, String> employeeNames = 
						employees.stream()
						.map(employeeService::getResource)
						.filter(Objects::nonNull)
						.collect(Collectors.toMap(AbstractResource::getId, EmployeeFactory::getNameWithLogin));
				
				for (LocalDate week : weeks)
				{
					Map<String, Integer> employeeCount = myProfile.byWeek(week).getVisitCountByEmployee();
					// maxcount is 0 for a week without visits. A star needs n > 0, so an empty
					// week never shows one.
					OptionalInt maxcalc = employeeCount.values().stream().mapToInt(v -> v).max();
					final int maxcount = maxcalc.isPresent()?maxcalc.getAsInt():0;
					
					// Comparator: names ascending, with missing names treated as ""; otherwise
					// visit counts descending.
					String s =
 					employees.stream()
					.sorted( (a,b) -> tableView != View.SORT_BY_VISITS ?
							employeeNames.getOrDefault(a, "").compareTo(employeeNames.getOrDefault(b, ""))
								: 
							employeeCount.getOrDefault(b, 0).compareTo(employeeCount.getOrDefault(a, 0)))
					.filter(count -> tableView == View.ALIGN_EMPLOYEE || employeeCount.getOrDefault(count, 0) > 0)
					.map(  (count) -> {
								int n = employeeCount.getOrDefault(count, 0);
								if (n> 0) {
									return Optional.ofNullable((Employee) employeeService.getResource(count))
										.map(emp-> EmployeeFactory.getName(emp) 
																		+ abbrevationMap.apply(emp) + ": " + n +
																		(n == maxcount && tableView != View.SORT_BY_VISITS ? " &#9733;" : ""))
										.orElse("Ukendt: " + n);
								}
								else
									return "-";
								
							}
							
					)
					.collect(Collectors.joining("<p>"));
					// Each cell starts with the number of employees who had at least one visit
					// that week, followed by the week's visit total.
					long empcount = employees.stream().filter(name -> employeeCount.getOrDefault(name, 0) > 0).count();
					String visitCount = 
							"<b><u>"+ empcount + " medarb: "
									+ myProfile.byWeek(week).getVisitCount(null) + " besøg"
									+"</u></b>"+"<p>";
					
					row.add(visitCount+s);
						
									
				}
				
				rowColors.put(partOfDay.getName(),  partOfDayUtil.getColor(partOfDay));
				
				rows.put(partOfDay.getName(), row);
				
			}

		}
		
		String table = toRow(rows.get("header"), Color.white);
		
		// Rows come out in the configured part-of-day order; parts without a row are skipped.
		for (PartOfDay part: partOfDayUtil.getPartsOfDay())
		 if (rows.containsKey(part.getName()))
			 table += toRow(rows.get(part.getName()), rowColors.get(part.getName()));
		
		
		return "<html><table border=\"1\">" + table + "</table></html>";
				
				

	}
	
		
	/**
	 * A null colour leaves out the bgcolor attribute. Cell text is inserted as given, so it may
	 * contain markup.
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
