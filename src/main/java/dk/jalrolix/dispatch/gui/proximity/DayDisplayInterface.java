/*
 * Lets a view follow a shown day: its day interval, a focus instant and a focused time span.
 */
package dk.jalrolix.dispatch.gui.proximity;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;

import java.util.Date;

public interface DayDisplayInterface {

	public abstract void setTimeInterval(WhenDate when);

	public abstract void setFocusTime(Date date);

	public abstract void setFocusInterval(When when);

}
