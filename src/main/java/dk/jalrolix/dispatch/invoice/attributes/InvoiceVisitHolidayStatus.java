/*
 * Classifies the invoice candidate's date as weekday, Saturday or Sunday/holiday and shows it in
 * Danish. A TypeOfDayUtil built once in the constructor from the "invoice_holidaysDK" property
 * does the classification; if building it fails, the error is logged and every lookup shows
 * "ukendt".
 */
package dk.jalrolix.dispatch.invoice.attributes;

import dk.jalrolix.dispatch.invoice.InvoiceCandidate;
import dk.jalrolix.dispatch.invoice.TypeOfDay;
import dk.jalrolix.dispatch.invoice.TypeOfDayUtil;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;

import java.util.logging.Level;
import java.util.logging.Logger;

public class InvoiceVisitHolidayStatus extends AbstractResourceAttribute<InvoiceCandidate> {

    protected final Logger log = Logger.getLogger(this.getClass().getName());
    public final static String HOLIDAY_STATUS = "isWeekdayOrHoliday";
    private static final String ID = "visitholidaystatus";
    private TypeOfDayUtil typeOfDayUtil;

    public InvoiceVisitHolidayStatus(PropertyService propertyService) {
        super(ID);
        // Any exception from reading the property or building the util is caught, so construction
        // still succeeds and typeOfDayUtil stays null.
        try {
            this.typeOfDayUtil = new TypeOfDayUtil(propertyService.getResource("invoice_holidaysDK"));
        } catch (Exception e) {
            log.log(Level.SEVERE, "failed to create new TypeOfDayUtil", e);
        }
    }

    @Override
    public Object getAttribute(InvoiceCandidate ic) {
        if (typeOfDayUtil == null) {
            return "ukendt";
        }
        TypeOfDay typeOfDay = typeOfDayUtil.getTypeOfDay(ic.getDate());

        // A null TypeOfDay would throw in this switch; an unlisted constant shows "ukendt".
        switch (typeOfDay) {
            case SUNDAY_OR_HOLIDAY:
                return "søn-/helligdag";
            case SATURDAY:
                return "lørdag";
            case WEEKDAY:
                return "hverdag";
            default:
                return "ukendt";
        }
    }
}
