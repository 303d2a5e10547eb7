/*
 * Implements JCalendar's IDateEvaluator so a date chooser can ask, date by date, whether a day is
 * a holiday; a HolidayUtil built once from the property service gives the answer. Only the special
 * foreground colour is set, and every other colour and tooltip is null.
 */
package dk.jalrolix.dispatch.gui.utils;

import com.toedter.calendar.IDateEvaluator;

import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.time.HolidayUtil;

import java.awt.Color;
import java.util.Date;

/**
 * Marks the holidays of the "invoice_holidaysDK" property set in red in a date chooser. No date is
 * invalid.
 */
public class HolidayEvaluator implements IDateEvaluator {

	private final HolidayUtil holidayUtil;

	public HolidayEvaluator(PropertyService propertyService) {
		this.holidayUtil = new HolidayUtil(propertyService);
	}

	@Override
	public boolean isSpecial(Date date) {
		return holidayUtil.isHoliday(date);
	}

	@Override
	public Color getSpecialForegroundColor() {
		return Color.RED;
	}

	@Override
	public Color getSpecialBackroundColor() {
		// A null background leaves the text colour as the only mark of a holiday.
		return null;
	}

	@Override
	public String getSpecialTooltip() {
		return null;
	}

	@Override
	public boolean isInvalid(Date date) {
		return false;
	}

	@Override
	public Color getInvalidForegroundColor() {
		return null;
	}

	@Override
	public Color getInvalidBackroundColor() {
		return null;
	}

	@Override
	public String getInvalidTooltip() {
		return null;
	}
}
