/*
 * Represents an interval as a start minute and a duration, where starts past 1440 fall on the next
 * day and a negative start marks an interval that has only a duration. Instance methods compare,
 * test containment and overlap, format as hours and combine two intervals. The static helpers
 * merge, intersect or subtract collections, and the list-returning ones sort their results. Each
 * constructor registers a WhenEncoder with EncoderFactory.
 */
package dk.jalrolix.dispatch.time;

import dk.jalrolix.dispatch.encoding.EncoderFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class When implements Comparable<When> {
	
	public static final int MIDNIGHT = 24*60;
	public static final int NIGHT_SHIFT_END = 7*60;
	/**
	 * Runs from 0 to 1860, so it prints as "0:00-+7:00".
	 */
	public static final When ALL_DAY = new When(0, Integer.valueOf(1860));
	private int time;
	private int duration;

	public static When getWhen(int from, int to) {
		// An end before the start gives duration 0.
		return new When(from, Integer.valueOf(Math.max(0, to - from)));
	}

	public When(int startTime, Integer duration) {
		EncoderFactory.registerEncoder(new WhenEncoder());
		this.time = startTime;
		this.duration = duration != null ? duration : -1;
	}

	public When(When when) {
		EncoderFactory.registerEncoder(new WhenEncoder());
		this.time = when.time;
		this.duration = when.duration;
	}

	public static int inMinutes(int hour, int minutes) {
		return 60 * hour + minutes;
	}

	public static String whenListToString(List<When> hours) {
		String s = "";
		if (hours != null && !hours.isEmpty()) {
			for (When when : hours) {
				if (s.length() > 0)
					s += ", ";
				s += String.format("%s", when);
			}
		}
		return s;
	}

	public static String toHourString(int minutes) {
		String nextDay = "";
		if (isAfterMidnight(minutes)) {
			minutes = minutesWithin24H(minutes);
			nextDay = "+";
		}
		// E.g. 1500 gives "+1:00", 1440 itself is not past midnight and prints "24:00", and
		// negative values print as a decimal such as "-1.0".
		return minutes >= 0 ? nextDay+String.format("%d:%02d", minutes / 60, minutes % 60) : Double.toString(minutes);
	}

	public static String toHourStringLeadingZero(int minutes) {
		String nextDay = "";
		if (isAfterMidnight(minutes)) {
			minutes = minutesWithin24H(minutes);
			nextDay = "+";
		}
		return minutes >= 0 ? nextDay+String.format("%02d:%02d", minutes / 60, minutes % 60) : Double.toString(minutes);
	}

	public static boolean isAfterMidnight(int t) {
		return t > MIDNIGHT;
	}

	public static int afterMidnight(int t) {
		// Maps a non-negative time into 1440..2879, e.g. 90 becomes 1530, so early-morning times
		// can be tested against intervals that run past midnight.
		return minutesWithin24H(t)+MIDNIGHT;
	}

	public static int minutesWithin24H(int t) {
		return t%MIDNIGHT;
	}

	public static String toDurationString(int duration) {
		return duration < 0 ? "-" : Integer.toString(duration) + " min.";
	}

	public boolean isFixed() {
		return this.time >= 0;
	}

	public int getFrom() {
		return this.time;
	}

	/**
	 * For an unfixed interval, getTo and getMidpoint fall back to the start.
	 */
	public int getTo() {
		return this.time >= 0 ? this.time + this.duration : this.time;
	}

	public int getMidpoint() {
		return this.time >= 0 ? this.time + this.duration/2 : this.time;
	}

	public int getDuration() {
		return this.duration;
	}

	public boolean before(When when) {
		return this.time != when.time ? this.time < when.time : this.duration < when.duration;
	}

	public boolean endsBefore(When when) {
		return this.getTo() < when.getFrom();
	}

	public boolean startsAfter(When when) {
		return when.getTo() < this.getFrom();
	}

	public boolean startsWithin(When when) {
		return when.getFrom() <= this.getFrom() && this.getFrom() <= when.getTo();
	}

	public boolean endsWithin(When when) {
		return when.getFrom() <= this.getTo() && this.getTo() <= when.getTo();
	}

	@Override
	public String toString() {
		return toHourInterval();
	}

	public String toHourInterval() {
		return this.time >= 0 ? toHourString(getFrom()) + "-" + toHourString(getTo()) : toDurationString(this.duration);
	}

	public String toHourIntervalLeadingZero() {
		return this.time >= 0 ? toHourStringLeadingZero(getFrom()) + "-" + toHourStringLeadingZero(getTo()) : toDurationString(this.duration);
	}

	public boolean contains(int t) {
		// Both ends are inclusive and an unfixed interval contains nothing;
		// containsExcludeLastMinute drops the end minute.
		return this.time >= 0 && this.time <= t && t <= this.time + this.duration;
	}

	public boolean containsExcludeLastMinute(int t) {
		return this.time >= 0 && this.time <= t &&  t < this.time + this.duration;
	}

	public boolean contains(When w) {
		return contains(w.getFrom()) && contains(w.getTo());
	}

	public boolean overlaps(When other) {
		// Uses strict comparisons, so 60-90 and 90-120 only touch and do not overlap; merge
		// accepts touching pairs separately.
		return this.time >= 0 && other.time >= 0 && this.time < other.getTo() && this.getTo() > other.time;
	}

	@Override
	public int hashCode() {
		return this.time*24*60 + this.duration;
	}

	@Override
	public boolean equals(Object other) {
		When that = (When)other;
		return that != null && this.time == that.time && this.duration == that.duration;
	}

	@Override
	public int compareTo(When o) {
		 int c = this.time - o.time;
		 return c != 0 ? c : this.duration - o.duration;
	}

	public static int getTotalDuration(List<When> whens) {
		int l = 0;
		for (When w : whens) {
			l += w.getDuration();
		}
		return l;
	}

	public When merge(When other) {
		// Overlapping or touching pairs give the covering interval, e.g. 60-90 and 90-120 give
		// 60-120; otherwise the result is null.
		if (overlaps(other) || getFrom() == other.getTo() || other.getFrom() == getTo()) {
			int from = Math.min(getFrom(), other.getFrom());
			int to = Math.max(getTo(), other.getTo());
			return new When(from, Integer.valueOf(to - from));
		}
		return null;
	}

	public When intersection(When other){
		// Only a real overlap counts, so touching intervals give null.
		if(overlaps(other)){
			int from = Math.max(getFrom(), other.getFrom());
			int to = Math.min(getTo(), other.getTo());
			return new When(from, Integer.valueOf(to-from));
		}
		return null;
	}
	
	protected List<When> subtract(When other) {
		List<When> list = new LinkedList<>();
		if (!overlaps(other)) {
			list.add(this);
		} else {
			// Keeps the parts before and after other and drops empty ones, e.g. 60-180 minus
			// 90-120 leaves 60-90 and 120-180; if other covers this, the list is empty.
			When pre = new When(getFrom(), Integer.valueOf(other.getFrom() - getFrom()));
			When post = new When(other.getTo(), Integer.valueOf(getTo() - other.getTo()));
			if (pre.duration > 0)
				list.add(pre);
			if (post.duration > 0)
				list.add(post);
		}
		return list;
	}

	public static When coveringWhen(Collection<When> whens) {
		if (whens == null || whens.isEmpty())
			return null;

		int from = whens.stream().map(When::getFrom).min(Integer::compareTo).orElse(0);
		int to = whens.stream().map(When::getTo).max(Integer::compareTo).orElse(0);
		return new When(from, Integer.valueOf(to-from));
	}

	public static When intersection(Collection<When> whens){
		try {
			// A null intermediate or final result makes the stream throw NullPointerException,
			// which is caught to return null. One member returns itself, and an empty collection
			// returns null.
			return whens.stream().reduce((a, b) -> a.intersection(b)).orElse(null);
		} catch (NullPointerException ex) {
			return null;
		}
	}

	public static List<When> merge(Collection<When> whens) {
		List<When> merged = new LinkedList<When>();
		// Each new interval absorbs and removes the already merged intervals it touches as it
		// grows, then is added, e.g. 60-90, 120-150 and 90-120 end as one 60-150.
		for (When w : whens) {
			Iterator<When> iter = merged.iterator();
			while (iter.hasNext()) {
				When m = w.merge(iter.next());
				if (m != null) {
					w = m;
					iter.remove();
				}
			}
			merged.add(w);
		}
		return merged.stream().sorted().collect(Collectors.toList());
	}

	public static List<When> subtract(Collection<When> whens, Collection<When> subtrahends) {
		List<When> results = merge(whens);
		for (When toSubtract : merge(subtrahends)) {
			Iterator<When> iter = results.iterator();
			// The iterator is taken from the previous list before results is replaced, so each
			// pass cuts the current pieces by one subtrahend.
			results = new LinkedList<When>();
			while (iter.hasNext()) {
				When original = iter.next();
				results.addAll(original.subtract(toSubtract));
			}
		}
		return results.stream().sorted().collect(Collectors.toList());
	}

	/**
	 * Negates both amounts, so the start moves earlier by add and the end later by sub.
	 */
	public static When extend( When when, int add, int sub ) { return shrink(when, -add, -sub); }
	
	public static When shrink(When when, int add, int sub) {
		// add moves the start, not below 0, and sub pulls the end in, with the duration at least
		// 0, e.g. 60-180 shrunk by 10 and 20 becomes 70-160.
		int from = Math.max(0, when.getFrom() + add);
		int to = when.getTo() - sub;
		return new When(Math.max(0,from), Integer.valueOf(Math.max(to-from, 0)));
	}

}
