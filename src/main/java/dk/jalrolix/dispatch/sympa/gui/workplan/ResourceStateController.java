/*
 * Keeps per-visit overrides of date and route, a set of selected visits and a short "selecting"
 * time window, and tells registered listeners after most changes. setResourceState records
 * overrides keyed by visit id. The getters fall back to the visit's own anchor date and route when
 * no override exists. Selection lives in its own map keyed the same way, so clearStates leaves it
 * untouched.
 */
package dk.jalrolix.dispatch.sympa.gui.workplan;

import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.WhenDate;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResourceStateController {
	
	/**
	 * Holds, for each id passed to setResourceDirty, the time in milliseconds when it was marked;
	 * clearResourceState and clearStates drop these entries.
	 */
	Map<String, Long> visitDirty = new HashMap<>();
	Map<String, LocalDate> visitToDates = new HashMap<>();
	Map<String, String> visitToRoute = new HashMap<>();
	Map<String, RotaVisit> visits = new HashMap<>();
	Map<String, RotaVisit> selected = new HashMap<>();

	private List<ResourceStateListener> listeners = new LinkedList<>();
	private long selecting;

	public void addResourceStateListener(ResourceStateListener l) {
		listeners.add(l);
	}
	
    protected void notifyListeners() {
		listeners.stream().forEach(ResourceStateListener::stateChanged);
	}
	
	public void setResourceState(RotaVisit visit, String route, LocalDate date) {
		visitToDates.put(visit.getId(), date);
		visitToRoute.put(visit.getId(), route);
		visits.put(visit.getId(), visit);
		notifyListeners();
	}

	public void clearResourceState(String id) {
		visitToDates.remove(id);
		visitToRoute.remove(id);
		visits.remove(id);
		visitDirty.remove(id);
		// Do not notify listeners at this point
	}

	/**
	 * Only visits with a route override are searched, so a visit whose own route matches but has
	 * no override is not returned.
	 */
	public List<RotaVisit> getResourceByRoute(String route) {
		return visitToRoute.entrySet().stream()
			.filter(e -> e.getValue().equals(route))
			.map(e -> visits.get(e.getKey()))
			.collect(Collectors.toList());
	}

	public String getResourceRoute(RotaVisit v) {
		return visitToRoute.getOrDefault(v.getId(), v.getRoute());
	}

	public WhenDate getResourceWhen(RotaVisit v) {
		return new WhenDate(getResourceDate(v), v.when());
	}

	public LocalDate getResourceDate(RotaVisit v) {
		return visitToDates.getOrDefault(v.getId(), v.getAnchorDate());
	}

	public boolean isSelected(RotaVisit visit) {
		return selected.containsKey(visit.getId());
	}

	public void clearSelection() {
		selected.clear();
		notifyListeners();
	}

	public void clearStates() {
		visitToDates.clear();
		visitToRoute.clear();
		visits.clear();
		visitDirty.clear();
		notifyListeners();
	}

	public interface ResourceStateListener {
		void stateChanged();
	}

	public void addSelected(RotaVisit visit) {
		selected.put(visit.getId(), visit);
		notifyListeners();
	}

	public void removeSelected(RotaVisit visit) {
		selected.remove(visit.getId());
		notifyListeners();
	}

	public void setSelected(RotaVisit visit) {
		// Unlike addSelected, this adds the visit without notifying listeners.
		selected.put(visit.getId(), visit);
	}

	public List<RotaVisit> getSelected() {
		// Returns a copy, so callers can change the list without touching the selection.
		return new LinkedList<>(selected.values());
	}

	public void setResourceDirty(String id) {
		visitDirty.put(id, System.currentTimeMillis());
	}

	public void setSelecting() {
		selecting = System.currentTimeMillis();		
	}

	public boolean isSelecting() {
		// True for one second after setSelecting; before the first call selecting is 0, so this is
		// false.
		return (System.currentTimeMillis() - selecting) < 1000;
	}

}
