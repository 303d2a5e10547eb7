/*
 * A transparent vertical strip that maps the minutes of a visible timespan onto its height for one
 * day. A mouse adapter, attached only when the panel is active, picks a drag mode on press and
 * rebuilds the span on every drag step. With shift held the drag sets a focus span, in the middle
 * half it slides the span, and near the top or bottom it stretches that end. slide, zoom and the
 * setters change the same span field. Each change is published through timespanChanged as a
 * WhenDate, but only once both the date and the span are set.
 */
package dk.jalrolix.dispatch.gui.dayroute;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.au.perpos.core.events.Event;
import dk.au.perpos.core.events.EventHandler;
import dk.au.perpos.core.events.EventHandlerCollection;
import dk.au.perpos.core.events.ValueEventArgs;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.Objects;

import javax.swing.JPanel;

/**
 * Shows the time for a single day
 */
public class TimePanel extends JPanel {
	/**
	 * Upper bound for the span's end in minutes from midnight: 60*32 = 1920, so a span may run 8
	 * hours past the end of the day.
	 */
	protected static final int MAX_TO = 60*32;

	/**
	 * Starts at minute 360 and lasts 540. The constructor and a double click assign this same
	 * instance to timespan.
	 */
	private When defaultTimespan = new When(60*6,Integer.valueOf(60*9));
	private When timespan=null;
	private LocalDate date;

	/**
	 * Set only by shift-dragging. It is null until then and is reset to null by a shift-press
	 * outside the current focus span.
	 */
	private When focusSpan = null;
	private EventHandlerCollection<ValueEventArgs<WhenDate>> timespanChanged = new EventHandlerCollection<>();

	public Event<EventHandler<ValueEventArgs<WhenDate>>> timespanChanged() {
		return timespanChanged;
	}
	
	
	/**
	 * Listeners are told nothing while the date or the span is null, so a panel that has no date
	 * yet changes silently.
	 */
	private void raiseTimeChanged() {
		if (date!=null && timespan!=null) {
			timespanChanged.raise(TimePanel.this, new ValueEventArgs<WhenDate>(new WhenDate(date,timespan)));
		}
	}

	/**
	 * The drag mode chosen in mousePressed and used for every mouseDragged call until the next
	 * press.
	 */
	enum Action {
		Focus,
		FocusSlide,
		Slide,
		MovingTop, MovingBottom,
	}
	
	public TimePanel(boolean active) {
		setPreferredSize(new Dimension(40,800));
		setOpaque(false);

		timespan = defaultTimespan;

		MouseAdapter m = new MouseAdapter() { 
			// These are snapshots taken at press time. Each drag step recomputes from them rather
			// than from the live span, so rounding errors do not build up across steps.
			int onPressY = -1;
			When onPressWhen = null;
			When onPressFocus = null;
			Action action;
			
			public void mousePressed(MouseEvent e) {
				onPressY = e.getY();
				onPressWhen = timespan;
				onPressFocus = focusSpan;
				
				double centerY = getBounds().getCenterY();
				
				// A shift-press inside the existing focus span slides it. Any other shift-press
				// clears it and starts a new focus, so the plain span modes are never chosen while
				// shift is held.
				if (e.isShiftDown()) {
					if(focusSpan !=null && focusSpan.contains(getTimeLocal(e.getY()))){
						action=Action.FocusSlide;
					}else {
						action=Action.Focus;
						focusSpan = null;
					}
					raiseTimeChanged();
					repaint();
				}
				else if (Math.abs(centerY - onPressY) < centerY / 2) { 
					action = Action.Slide;
				} else if (onPressY < centerY) { 
					action = Action.MovingTop;
				} else { 
					action = Action.MovingBottom;
				}				
			}

			public void mouseDragged(MouseEvent e) {
				int y = e.getY();
		
				switch (action) {
				case Focus:
					   if (Math.abs(onPressY-y)>2) { // Ignore small movements
						   int t1 = getTimeLocal(onPressY);
						   int t2 = getTimeLocal(y);
		
						   // The earlier of the two times becomes the start and their gap the
						   // duration, so an upward drag gives the same span as a downward one.
						   focusSpan = new When(Math.min(t1,t2),Integer.valueOf(Math.abs(t2-t1)));
					   }
					break;
				case FocusSlide: {
					// dTime is positive when the mouse moves up, and the focus start moves back by
					// that many minutes while its duration stays the same.
					double dTime = getTimeLocal(onPressY)-getTimeLocal(y);
					focusSpan = new When(onPressFocus.getFrom()-(int)dTime,Integer.valueOf(onPressFocus.getDuration()));
					} break;
				case Slide: {
					// Pixels are scaled by duration over height. Example: a 540-minute span on 800
					// px, dragged 80 px down, gives delta 54, so the start moves 54 minutes
					// earlier. The start is then clamped so the span stays inside 0 to MAX_TO.
					int delta = (int) ((y - onPressY) * (onPressWhen.getDuration() / getBounds().getMaxY()));
					int from = Math.max(0, onPressWhen.getFrom()-delta);
					from = Math.min(MAX_TO-onPressWhen.getDuration(), from);
					
					timespan = new When(from,Integer.valueOf(onPressWhen.getDuration()));
					} break;
				case MovingTop: {
					// The new duration is the old one times (maxY - pressY) / (maxY - y), which
					// keeps the end fixed. Example: maxY 800, a press at 100 and a drag to 300
					// give 540*700/500 = 756 and a start of 900-756 = 144. The start is clamped at
					// 0, which shortens the span instead.
					double dTimeOnPress = onPressWhen.getDuration()/(getBounds().getMaxY()-onPressY);
					// Capping y at maxY-1 keeps the divisor from reaching zero when the mouse
					// leaves the bottom edge.
					double dTime = onPressWhen.getDuration()/(getBounds().getMaxY()-Math.min(y, getBounds().getMaxY()-1));
					int newDuration = (int) (onPressWhen.getDuration()*(dTime/dTimeOnPress));
					int from = Math.max(0, onPressWhen.getTo()-newDuration);

					timespan = new When(from, Integer.valueOf(onPressWhen.getTo()-from));
				} break;
				case MovingBottom: {
					// This mirrors MovingTop around the top edge, so the start stays fixed.
					// Example: top 0, a press at 700 and a drag to 350 give 540*350/700... no:
					// 540*(0-700)/(0-350) scaled gives 540*350/700 = 270 minutes. The end is
					// clamped at MAX_TO.
					double dTimeOnPress = onPressWhen.getDuration()/(getBounds().getY()-onPressY);
					// Holding y at least one pixel below the top keeps the divisor from reaching
					// zero.
					double dTime = onPressWhen.getDuration()/(getBounds().getY()-Math.max(y, getBounds().getY()+1));
					int newDuration = (int) (onPressWhen.getDuration()*(dTime/dTimeOnPress));
					int to = Math.min(TimePanel.MAX_TO, onPressWhen.getFrom()+newDuration);

					timespan = new When(onPressWhen.getFrom(), Integer.valueOf(to-onPressWhen.getFrom()));
				} break;
				}

				raiseTimeChanged();
			}

			@Override
			public void mouseClicked(MouseEvent event) {
				// A double click restores the default span. Single clicks are ignored.
				if(event.getClickCount()==2) {
					timespan = defaultTimespan;
					raiseTimeChanged();
					repaint();
					return;
				}
			}
		};
		if (active) {
			addMouseListener(m);
			addMouseMotionListener(m);
		}
	}
	
	/**
	 * Calculates a y-coordinate for given time in minutes
	 * @param minutes
	 * @return
	 */
	public int getYfromTime(double minutes) {
		// Example: height 800 with a span starting at 360 and lasting 540 gives about 1.48 px per
		// minute, so minute 630 maps to 400 plus the panel's own y in its parent.
		double delta = ((double)getHeight()) / timespan.getDuration();
		int y = getY();
		return (int)(delta * (minutes- timespan.getFrom()) + y);
	}
	  

	/**
	 * Calculates the local time, based on the y-position
	 * @param y
	 * @return
	 */
	public int getTimeLocal (int y) {
		// This is the inverse of getYfromTime but without the panel's y offset. Example: height
		// 800 and a span 360 to 900 give about 1.48 px per minute, so y 400 becomes 270 + 360 =
		// 630, truncated toward zero.
		int h = getSize().height;
		double delta = h / ((double)timespan.getTo()-timespan.getFrom());
		int t = (int)(y/delta)+timespan.getFrom();

		return t;
	}

	public int getYfromDuration(double minutes) {
		// Scales a length in minutes to pixels with no offset. On an 800 px panel showing 540
		// minutes, 60 minutes becomes 88 px.
		double delta = ((double)getHeight()) / timespan.getDuration();
		return (int)(delta * minutes);
	}

	public LocalDate getDate() {
		return date;
	}

	public When getTimespan() {
		// Returns a new When built from the span, so callers never hold the field's own reference.
		return new When(timespan);
	}

	public void setDate(LocalDate date2) {
		// Objects.equals allows null on either side. Setting the same date again fires no event.
		if(!Objects.equals(date2,this.date)) {
			this.date = date2;
			raiseTimeChanged();
		}
	}
	
	public void setTimespan(When timespan) {
		this.timespan = timespan;

		raiseTimeChanged();
		repaint();
		
	}

	/**
	 * Returns the focus span from the last shift-drag, or null.
	 */
	public When setFocusInterval() {
		return focusSpan;
	}

	/**
	 * Slides the time panel
	 * @param clicks - number of mouse clicks
	 */
	public void slide(int clicks) {
		// Each click counts as 10 pixels of upward drag. Example: 3 clicks on a 540-minute span
		// with maxY 800 give (int)(-20.25) = -20, so the start moves 20 minutes later. The start
		// is clamped to 0 to MAX_TO minus the duration.
		int delta = (int) (clicks*-10 * (timespan.getDuration() / getBounds().getMaxY()));
		int from = Math.max(0, timespan.getFrom()-delta);
		from = Math.min(MAX_TO-timespan.getDuration(), from);

		timespan = new When(from,Integer.valueOf(timespan.getDuration()));
		raiseTimeChanged();
	}
	/**
	 * Zooms in on timespan
	 * @param clicks - number of mouse clicks
	 * @param fixedMinute - minute from midnight that the zoom keeps fixed
	 */
	public void zoom(int clicks, int fixedMinute) {
		// ratio is where fixedMinute lies within the span, clamped to 0..1. A minute before the
		// span gives 0, and one past its end gives 1.
		double ratio = Math.min(1, Math.max(0,fixedMinute - timespan.getFrom())/(double)timespan.getDuration());

		// The start moves by clicks*10*ratio and the end by clicks*10*(1-ratio), so the span grows
		// by about 10 minutes per click while fixedMinute keeps its relative place. Negative
		// clicks shrink the span. Example: a span 360 to 900 with fixedMinute 630 and clicks -2
		// gives 370 to 890.
		int from = Math.max(0, timespan.getFrom()-(int)(clicks*10*ratio));
		int to = Math.max(0,timespan.getTo()+(int)(clicks*(10-10*ratio)));

		from = Math.max(0,from);
		to = Math.min(TimePanel.MAX_TO,to);

		int duration = to-from;
		// A growing span is always accepted. A shrinking one is accepted only while the duration
		// exceeds 0.1 minute per pixel of height, which is 80 minutes on an 800 px panel.
		if(timespan.getDuration()<duration || duration/this.getSize().getHeight()>0.1) {		
			timespan = new When(from,Integer.valueOf(duration));
			raiseTimeChanged();
		}
			
	}
}
