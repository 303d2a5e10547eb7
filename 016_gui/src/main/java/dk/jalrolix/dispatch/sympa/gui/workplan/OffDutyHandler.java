/*
 * Turns an employee's activity logs into runs of off-duty days for the work plan, then repaints
 * the owner component. Off-duty logs are keyed by date, and consecutive days with the same
 * activity type, note and approval are merged into OffDuty periods that replace the stored
 * collection. The employee and activity-log refresh handlers call requestUpdate only when the
 * tracked employee's id or work schedule changes, or when a log's off-duty state no longer matches
 * the stored periods.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.activity.ActivityLog;
import dk.jalrolix.dispatch.activity.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.activity.WorktimeUtilBasis;
import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sympa.OffDutyUtil;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.VersionRefreshResourceEvent;
import dk.au.perpos.core.events.EventHandler;

import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JComponent;

public class OffDutyHandler extends ResourcePeriodHandler<Employee> {
	
	private Collection<OffDuty> offDutys = new LinkedList<>();
	/**
	 * Fallback returned by getActivityType when neither the log nor the employee's inactive state
	 * names an activity; as a single instance, such days compare equal and merge into one period.
	 */
	protected ActivityType offSchedule = ActivityTypeUtil.createActitityType("Ukendt", new TreeMap<>());

	protected String assignedEmployeeId;
	private WorktimeAgreedUtil worktimeUtil;

	/**
	 * Reacts only to the employee whose id matches assignedEmployeeId; refreshByResource then
	 * decides whether anything relevant changed.
	 */
	private EventHandler<VersionRefreshResourceEvent<Employee>> emplyoeeHandler = (source, e)->{
		Employee employee = e.getValue().getResource();
		if(employee.getId().equals(assignedEmployeeId)){
			refreshByResource(employee);
		}
	};
	
	private EventHandler<VersionRefreshResourceEvent<ActivityLog>> activityLogHandler = (source, e)->{
		//Skip updates if task is running
		if(task!=null&&!task.isCancelled()&&!task.isDone())
			return;
		
		ActivityLog al = e.getValue().getResource();
		if(assignedResource != null && al.getSourceId().equals(assignedResource.getId())){
			//Check if state has changed
			OffDuty offDuty = getOffDuty(al.getDate());
			// A recompute is requested when a period covers the log's date but differs in type,
			// note or approval, or when no period covers it yet the agreed-worktime check says the
			// log is off duty.
			boolean changedState = false;
			changedState |= offDuty!=null&&!sameActivity(offDuty, al);
			changedState |= offDuty==null&&!worktimeUtil.onDuty(al);
			if(changedState){
				requestUpdate();
			}
		}
	};
	
	public OffDutyHandler(ServiceManager serviceManager, JComponent owner) {
		super(serviceManager, owner);

		worktimeUtil = new WorktimeAgreedUtil(serviceManager.getEmployeeService(), serviceManager.getActivityService());

		serviceManager.getEmployeeService().resourceUpdated().addRefreshHandler(emplyoeeHandler);
		serviceManager.getActivityService().resourceUpdated().addRefreshHandler(activityLogHandler);
	}
	
	public void setEmployee(String employeeId){
		this.assignedEmployeeId = employeeId;
		if(assignedEmployeeId!=null){
			Employee e = serviceManager.getEmployeeService().getResource(assignedEmployeeId);
			if(e!=null)
				refreshByResource(e);
		}else{
			// A null id clears the periods and the assigned employee. An id whose employee is not
			// found keeps the previous periods.
			assignedResource = null;
			offDutys = new LinkedList<>();
		}
	}

	@Override
	protected void refreshByResource(Employee employee) {
		// Only a first employee, a different id or a changed work schedule triggers a recompute;
		// other edits to the same employee keep the current periods.
		if(assignedResource == null || !assignedResource.getId().equals(employee.getId()) || !Objects.equals(assignedResource.getWorkSchedule(), employee.getWorkSchedule())){
			assignedResource = employee;
			requestUpdate();
		}
	}

	@Override
	protected void refresh(LocalDate loadFrom, LocalDate loadTo) {
		// Logs are fetched for the assigned employee starting at loadFrom with no end date passed,
		// so assignedResource must be set before this runs.
		List<ActivityLog> activities = serviceManager.getActivityService().getResourcesBySource(AbstractResource.class, assignedResource.getId(), loadFrom, null);
	
		// The TreeMap keeps days in date order for the merge below; if two off-duty logs share a
		// date, the later one in the list wins.
		Map<LocalDate, ActivityLog> byDate = new TreeMap<>();
		for(ActivityLog al: activities){
			if(isOffDuty(assignedResource, al)){
				byDate.put(al.getDate(), al);
			}
		}
		
		LinkedList<OffDuty> newOffDutys = new LinkedList<>();
		
		// A run continues while each log is the day after prev and matches it by sameActivity,
		// otherwise it is closed. Example: vacation logs on 1, 2, 3 and 5 March give 1 March for 3
		// days and 5 March for 1 day.
		ActivityLog prev = null;
		LocalDate from = null;
		int days = 0;
		for(ActivityLog al: byDate.values()){
			if(prev!=null){
				boolean sameActivity = sameActivity(prev, al);
				boolean nextDay = al.getDate().equals(prev.getDate().plusDays(1));
				if(!sameActivity||!nextDay){
					newOffDutys.add(closeOffDuty(from, days, prev));
					prev = null;
				}
			}
			if(isOffDuty(assignedResource, al)){
				if(prev == null){
					from = al.getDate();
					days = 0;
				}
				prev = al;
				days++;
			}
		}
		// Closes the last open run, which the loop does not close by itself.
		if(prev!=null){
			newOffDutys.add(closeOffDuty(from, days, prev));
		}
		this.offDutys = newOffDutys;
		owner.repaint();
	}

	private boolean sameActivity(ActivityLog prev, ActivityLog actual){
		return Objects.equals(getActivityType(prev), getActivityType(actual)) && 
				Objects.equals(OffDutyUtil.getActivityNote(prev), OffDutyUtil.getActivityNote(actual))&&
				Objects.equals(OffDutyUtil.getActivityApproval(prev), OffDutyUtil.getActivityApproval(actual));
	}
	
	private boolean sameActivity(OffDuty offDuty, ActivityLog actual){
		return Objects.equals(offDuty.getActivityType(), getActivityType(actual)) && 
				Objects.equals(offDuty.getActivityNote(), OffDutyUtil.getActivityNote(actual))&&
				Objects.equals(offDuty.getActivityApproval(), OffDutyUtil.getActivityApproval(actual));
	}
	
	/**
	 * Off duty when WorktimeUtilBasis says the log is not on duty, when the employee's work
	 * schedule has no hours that day, or when the employee is not active on the date.
	 */
	private boolean isOffDuty(Employee e, ActivityLog al){
		boolean offDuty = al!=null&&!WorktimeUtilBasis.onDuty(al, e);
		boolean offSchedule = false;
		HoursSchedule schedule = e.getWorkSchedule();
		if(schedule != null){
			List<When> hoursByDay = schedule.getWorkingHours(al.getDate());
			offSchedule = hoursByDay == null || hoursByDay.isEmpty();
		}
		return offDuty || offSchedule || !e.isActiveOn(al.getDate());
	}
	
	/**
	 * Resolution order: the log's fixed off-duty activity, then the employee's inactive state on
	 * that date, each looked up by id; otherwise the offSchedule fallback.
	 */
	private ActivityType getActivityType(ActivityLog al){
		String fixedActivity = WorktimeUtilBasis.offDutyActivity(al);
		if(fixedActivity == null){
			fixedActivity = ActiveResourceUtil.getInactiveState(assignedResource, al.getDate());
		}
		if(fixedActivity!=null){
			return serviceManager.getActivityTypeService().getResource(fixedActivity);
		}
		return offSchedule;
	}
	
	/**
	 * Type, approval and note are taken from the run's last log; sameActivity made them equal to
	 * the first log's.
	 */
	private OffDuty closeOffDuty(LocalDate from, int days, ActivityLog prev) {
		ActivityType type = getActivityType(prev);
		Sympa.VactionApproval approval = OffDutyUtil.getActivityApproval(prev);
		String note = OffDutyUtil.getActivityNote(prev);
		return new OffDuty(from, days, type, approval, note);
	}
	
	public Collection<OffDuty> getOffDuty(){
		return offDutys;
	}
	
	public OffDuty getOffDuty(LocalDate date){
		// First stored period whose isWithIn accepts the date, or null when none does.
		return offDutys.stream().filter(o->o.isWithIn(date)).findFirst().orElse(null);
	}
}
