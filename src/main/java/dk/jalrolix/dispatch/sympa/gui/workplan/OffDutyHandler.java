/*
 * Builds the off-duty periods of one employee for the work plan and repaints the owner component
 * after each rebuild. setEmployee chooses the employee. Two refresh handlers call requestUpdate
 * only when an employee or duty-roster update could change the periods. refresh runs on the
 * superclass executor. It reads the employee's duty days from the loaded start date, keeps the
 * off-duty days and merges consecutive days with the same activity, note and approval into OffDuty
 * periods. getOffDuty reads the current list, which refresh replaces as a whole.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.activity.type.ActivityType;
import dk.jalrolix.dispatch.activity.type.ActivityTypeUtil;
import dk.jalrolix.dispatch.dutyroster.DutyDay;
import dk.jalrolix.dispatch.dutyroster.WorktimeAgreedUtil;
import dk.jalrolix.dispatch.dutyroster.WorktimeUtilBasis;
import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.sympa.OffDutyUtil;
import dk.jalrolix.dispatch.sympa.Sympa;
import dk.jalrolix.dispatch.time.HoursSchedule;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.ActiveResource;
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

/**
 * subscribing and handling off duty and notifying observers When a day that was off duty changes state to on duty or visa verca.
 * notifying will call the repaint access data will not be preloaded
 */
public class OffDutyHandler extends ResourcePeriodHandler<Employee> {
	
	
	private Collection<OffDuty> offDutys = new LinkedList<>();
	/**
	 * Fallback type returned by getActivityType when neither the roster nor the employee's
	 * inactive state names an activity. There is one instance per handler, so such days compare
	 * equal and can merge.
	 */
	protected ActivityType offSchedule = ActivityTypeUtil.createActitityType("Ukendt", new TreeMap<>());
	protected String assignedEmployeeId;
	private WorktimeAgreedUtil worktimeUtil;

	
	/**
	 * Constructor of OffDutyHandler 
	 * @param serviceManager
	 * @param owner
	 */
	public OffDutyHandler(ServiceManager serviceManager,JComponent owner){
		super(serviceManager,owner);
		
		worktimeUtil = new WorktimeAgreedUtil(serviceManager.getEmployeeService(),serviceManager.getDutyRosterService());
		
		serviceManager.getEmployeeService().resourceUpdated().addRefreshHandler(emplyoeeHandler);
		serviceManager.getDutyRosterService().resourceUpdated().addRefreshHandler(activityLogHandler);
	}
	
	private EventHandler<VersionRefreshResourceEvent<Employee>> emplyoeeHandler =
			(source,e)-> {
				Employee employee = e.getValue().getResource();
				// Only updates for the chosen employee get through; refreshByResource then decides
				// whether a reload is needed.
				if (employee.getId().equals(assignedEmployeeId)) refreshByResource(employee);
			};


	private EventHandler<VersionRefreshResourceEvent<DutyDay>> activityLogHandler = 
			(source,e)-> {
				// Ignores the event while a refresh is still pending or running.
				if (task != null && !task.isCancelled() && !task.isDone()) return;
				DutyDay dd = e.getValue().getResource();
				// Drops days of other employees, and all events before an employee has been
				// resolved.
				if(assignedResource==null || !dd.getSourceId(Employee.class).equals(assignedResource.getId())) return;
				OffDuty offDuty = getOffDuty(dd.getDate());
				boolean changedState = false;
				// A reload is requested only when the day switches state. That happens if the day
				// lies in a known period but its type, note or approval now differs, or if it lies
				// in no period and the agreed worktime now says off duty. An on-duty day that
				// stays on duty causes no reload.
				changedState |= offDuty != null && !sameActivity(offDuty, dd); // change state from off duty to on duty, must be off duty, but not the same type of activity 
				changedState |= offDuty == null && !worktimeUtil.onDuty(dd); // change state from on duty to off duty
				if (changedState) requestUpdate();
			};

	/**
	 * @param employeeId sets the assignedResource
	 */
	public void setEmployee(String employeeId){
		assignedEmployeeId=employeeId;
		
		// A null id clears the periods and assignedResource. An unknown id
		// changes nothing.
		if (assignedEmployeeId != null) {
			Employee e= serviceManager.getEmployeeService().getResource(assignedEmployeeId);
			// An id the employee service cannot find leaves the current employee and periods
			// unchanged.
			if(e!=null) refreshByResource(e);
		} else {
			assignedResource = null;
			offDutys = new LinkedList<>();
		}
		
	}

	@Override
	protected void refreshByResource(Employee employee) {
		// Reloads only when the employee is different or its work schedule changed; other updates
		// to the same employee are ignored.
		if (assignedResource == null || !assignedResource.getId().equals(employee.getId())
				|| !Objects.equals(assignedResource.getWorkSchedule(), employee.getWorkSchedule())) {
			assignedResource = employee;
			requestUpdate();
		}
		
	}

	/**
	 *  Get and create new off duty activities
	 *  
	 *  Repaint the UI  
	 */
	@Override protected void refresh(LocalDate loadFrom, LocalDate loadTo) {
		// With no employee, the periods are cleared and the owner is still repainted.
		if (assignedResource == null) {
			offDutys = new LinkedList<>();
			owner.repaint();
			return;
		}

		//Get log
		List<DutyDay> activities= serviceManager.getDutyRosterService().getResourcesBySource(Employee.class,assignedResource.getId(),loadFrom,null);

		//Group new off duty 
		Map<LocalDate,DutyDay> byDate = new TreeMap<>();
		for (DutyDay dd:activities){
			// Keying by date in a TreeMap yields the days in date order and keeps one duty day per
			// date, the last one read.
			if (isOffDuty(assignedResource,dd)) byDate.put(dd.getDate(),dd);
		}
		LinkedList<OffDuty> newOffDutys = new LinkedList<>();

		DutyDay prev = null;
		LocalDate from = null;
		int days = 0;
		for (DutyDay dd:byDate.values()){
			if (prev != null) {
				boolean sameActivity = sameActivity(prev,dd);
				boolean nextDay= dd.getDate().equals(prev.getDate().plusDays(1));
				// Example: matching off days on d and d+1 plus one on d+3 give two periods, d with
				// 2 days and d+3 with 1 day. A type change on d+1 would split d from d+1 as well.
				if (!sameActivity || !nextDay) { //other type of activity or not the next day -> the compound off duty ends
				//close duty period
					newOffDutys.add(closeOffDuty(from, days, prev));
					prev=null;
				}
			}
			// A day starts a new period when prev was just reset, and otherwise extends the open
			// one.
			if (isOffDuty(assignedResource, dd)) {
				if(prev==null){
					from=dd.getDate();
					days=0;
				}
				prev=dd;
				days++;
			}
		}
		// Closes the last open period, which the loop leaves open.
		if (prev!=null) {
			newOffDutys.add(closeOffDuty(from, days, prev));
		}
		// One assignment swaps in the finished list, so readers see either the old list or the new
		// one.
		offDutys = newOffDutys;
		owner.repaint();
	}

	private boolean sameActivity(DutyDay prev, DutyDay actual) {
		// Type, note and approval must all match; Objects.equals treats two nulls as equal.
		return Objects.equals(getActivityType(prev),getActivityType(actual))
				&& Objects.equals(OffDutyUtil.getActivityNote(prev),OffDutyUtil.getActivityNote(actual))
				&& Objects.equals(OffDutyUtil.getActivityApproval(prev),OffDutyUtil.getActivityApproval(actual));
	}
	
	private boolean sameActivity(OffDuty offDuty, DutyDay actual) {
		return Objects.equals(offDuty.getActivityType(),getActivityType(actual))
				&& Objects.equals(offDuty.getActivityNote(),OffDutyUtil.getActivityNote(actual))
				&& Objects.equals(offDuty.getActivityApproval(),OffDutyUtil.getActivityApproval(actual));
	}

	private boolean isOffDuty(Employee e, DutyDay dd) {

		boolean offDuty = dd != null && !WorktimeUtilBasis.onDuty(dd,e);
		
		HoursSchedule schedule = e.getWorkSchedule();
		boolean offSchedule = false;
				
		if (schedule!=null) {
			List<When> hoursByDay = schedule.getWorkingHours(dd.getDate());
			// A null or empty list of hours for the date counts as off schedule. With no schedule
			// at all, this test is skipped.
			offSchedule = (hoursByDay == null || hoursByDay.isEmpty());
		}
		return offDuty || offSchedule || !e.isActiveOn(dd.getDate());
	}
	
	
	private ActivityType getActivityType(DutyDay dd){
		// Looks first for the roster's off-duty activity, then the employee's inactive state on
		// that date, and falls back to offSchedule.
		String fixedActivity = WorktimeUtilBasis.offDutyActivity(dd);
		if (fixedActivity == null ) {
			fixedActivity = ActiveResourceUtil.getInactiveState((ActiveResource) assignedResource, dd.getDate());
		}
		if (fixedActivity!=null) {
			return serviceManager.getActivityTypeService().getResource(fixedActivity);
		} else {
			return offSchedule;
		}
	}
	private OffDuty closeOffDuty(LocalDate from, int days, DutyDay prev) {
		// Type, approval and note are taken from the run's last day, which matched its neighbour
		// under sameActivity.
		ActivityType type = getActivityType(prev);
		Sympa.VactionApproval approval =  OffDutyUtil.getActivityApproval(prev);
		String note = OffDutyUtil.getActivityNote(prev);
		return new OffDuty(from,days,type,approval,note);
	}



	public Collection<OffDuty> getOffDuty() {
		return offDutys;
	}

	public OffDuty getOffDuty(LocalDate date) {
		// Returns the first period that contains the date, or null if none does.
		return offDutys.stream().filter(o->o.isWithIn(date)).findFirst().orElse(null);
	}
}
