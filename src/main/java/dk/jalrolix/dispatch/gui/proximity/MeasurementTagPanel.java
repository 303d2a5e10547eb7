/*
 * Draws one bar per tag the provider attaches to each measurement, in the column of that tag's
 * name, shaded by confidence. Columns start with every constant of the provider's tag enum and
 * also take any tag names met while loading. A tooltip finds the first measurement within about
 * two pixels of time below the pointer and shows that tag's details. doPrediction does nothing
 * here and is meant for subclasses to compute tags.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.gui.utils.ServiceManager;
import dk.jalrolix.dispatch.time.TimeUtility;
import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.sensing.activity.ActivityPrediction;
import dk.jalrolix.sensing.activity.MeasurementTag;
import dk.jalrolix.sensing.activity.MeasurementTagProvider;
import dk.jalrolix.sensing.measurement.Measurement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Date;
import java.util.EnumSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class MeasurementTagPanel<M extends Measurement, E extends Enum<E>>  extends AbstractMeasurementPanel<M> {

	protected MeasurementTagProvider<M, E> provider;

	public MeasurementTagPanel(ServiceManager serviceManager, MeasurementTagProvider<M, E> provider) {
		super(serviceManager);
		this.provider = provider;
	}
	
	public void doPrediction() {
		
	}

	@Override
	protected TreeSet<String> getDefaultTags() {
		
		TreeSet<String> tags = super.getDefaultTags();
		// Every constant of the tag enum gets a column even before any measurement carries it.
		EnumSet.allOf(provider.getTags()).forEach(e -> tags.add(e.name()));
		return tags;
		
	}

	@Override
	protected boolean insertMeasurement(Measurement m) {
		
		// Measurements the provider can't cast stay out of the map; tag names found on accepted
		// ones join observedTags, which refreshModel turns into columns.
		M typed = provider.cast(m);
		if (typed != null) {
			observedTags.addAll(provider.getTags(typed).stream()
					.map(d -> d.getActivity())
					.map(d -> d.name())
					.collect(Collectors.toSet()));
			measurements.put(m.getTimeOfMeasurement(), typed);
		}
		return true;
		
	}
	
	@Override
	public String getToolTipText(MouseEvent event) {
		
		String tagId = getTagId(event);

		String text = null;
		if (tagId != null) {
			
			// The column id must be a constant name of the tag enum, as valueOf requires.
			E tagType = Enum.valueOf(provider.getTags(), getTagId(event));
			int y = (int) event.getPoint().getY();
			
			LocalDate date = dataInterval.getLocalDate();
			
			// The search window starts at midnight of the shown day plus the seconds the pointer's
			// y maps to, and spans two pixels' worth of minutes, at least one. Example: a y at
			// minute 600.5 starts it 36,030,000 ms after midnight.
			long from = TimeUtility.asDate(date).getTime() + getTimeLocalSeconds(y) * 1000L;
			long duration = Math.max(getDurationFromY(2), 1) * 60 * 1000L;

			M pm = measurements.tailMap(from).headMap(from + duration).values().stream().findFirst().orElse(null);
			if (pm != null) {
				
				text = "<html><p>Time: " + When.toHourString(WhenDate.minutesOnThisDay(new Date(pm.getTimeOfMeasurement())));
				// Picks the first tag of this column's type that is an ActivityPrediction; other
				// tag kinds give no details.
				ActivityPrediction<E> ap = provider.getTags(pm).stream()
						.filter(t -> t.getActivity().equals(tagType))
						.filter(t -> t instanceof ActivityPrediction)
						.map(t -> (ActivityPrediction<E>) t)
						.findFirst().orElse(null);
	
				if (ap != null) {
					text += "<p>Tag: " + ap.getActivity().name();
					text += getToolTipText(ap);
					text += "</html>";
				}
				
			} else {
			
				WhenDate when = new WhenDate(date, (int) (from / (60 * 1000)), (int) (duration / (60 * 1000)));
				text = "No measurement found at " + when.toHourInterval();
				
			}
		}
			
		return text;
	}
	
	protected String getToolTipText(ActivityPrediction<E> ap) {
		return "<p>Confidence: " + ap.getConfidence();
	}

	@Override
	public void paintMeasurement(Graphics2D g2, M m) {
		
		provider.getTags(m)
				.forEach(d -> paintMeasurement(g2, m, d));
		
	}
	
	public void paintMeasurement(Graphics2D g2, M m, MeasurementTag<E> ap) {
		
		Integer index = tagIndex.get(ap.getActivity().name());
		if (index != null) {
			
			int confidence = 100;
			if (ap instanceof ActivityPrediction) {
				confidence = ((ActivityPrediction<E>) ap).getConfidence();
			} 
			
			// Confidence 100 gives r 0 (black), 50 gives 127 (grey) and 0 gives 255 (white); tags
			// that are not predictions count as fully confident.
			int r = (int) (255 - 255 * (confidence / 100.0));
			Color color = new Color(r, r, r);

			paintMeasurement(g2, m, index, color);
			
		}
		
	}

}
