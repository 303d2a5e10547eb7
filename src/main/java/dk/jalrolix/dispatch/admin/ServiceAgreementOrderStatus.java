/*
 * Reads and writes order state held in a service agreement's properties. orderStatus holds values
 * such as ORDERED and ORDER_COMPLETED, while orderProcessStatus tracks PLANNED, PROGRESS, CHANGED,
 * ENDING and ENDED. The predicates compare against these constants, so a missing property makes
 * them false, except isNew, which is true only when no process status is set.
 * setEndingProcessStatus moves an agreement into the ending or ended process state.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.time.DateFormatter;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.Optional;

public class ServiceAgreementOrderStatus {

	public static final String PROPERTY_ID_STATUS = "orderStatus";
	
	
	public static final String PROPERTY_ID_PROCESS = "orderProcessStatus";
	public static final String PROPERTY_ID_PROCESS_ENDING_DATE = "orderProcessEndingDate";
	
	public static final String PROPERTY_VALUE_ORDERED  = "ORDERED";
	public static final String PROPERTY_VALUE_COMPLETED  = "ORDER_COMPLETED";
	public static final String PROPERTY_VALUE_SUSPENDED  = "ORDER_SUSPENDED";
	
	public static final String PROPERTY_VALUE_IN_PROGRESS  = "PROGRESS";
	public static final String PROPERTY_VALUE_PLANNED  = "PLANNED";
	public static final String PROPERTY_VALUE_CHANGED  = "CHANGED";

	public static final String PROPERTY_VALUE_ENDING  = "ENDING";
	public static final String PROPERTY_VALUE_ENDED  = "ENDED";
	
	
	public static String getOrderProcessStatus(ServiceAgreement sa) {
		return sa.getProperty(PROPERTY_ID_PROCESS);
	}
	
	public static String getOrderStatus(ServiceAgreement sa) {
		return sa.getProperty(PROPERTY_ID_STATUS);
	}

	public static boolean isOrdered(ServiceAgreement planA) {
		return PROPERTY_VALUE_ORDERED.equals(getOrderStatus(planA));
	}
	public static boolean isCompleted(ServiceAgreement planA) {
		return PROPERTY_VALUE_COMPLETED.equals(getOrderStatus(planA));
	}

	public static boolean isNew(ServiceAgreement planA) {
		return getOrderProcessStatus(planA) == null;
	}

	public static boolean isPlanned(ServiceAgreement planA) {
		return PROPERTY_VALUE_PLANNED.equals(getOrderProcessStatus(planA));
	}
	public static boolean isEnding(Map<String,String> properties) {
		return PROPERTY_VALUE_ENDING.equals(properties.get(PROPERTY_ID_PROCESS));
	}
	
	public static boolean isEnding(ServiceAgreement planA) {
		return PROPERTY_VALUE_ENDING.equals(getOrderProcessStatus(planA));
	}
	public static boolean isEnded(ServiceAgreement planA) {
		return PROPERTY_VALUE_ENDED.equals(getOrderProcessStatus(planA));
	}

	public static boolean isInProgress(ServiceAgreement planA) {
		return PROPERTY_VALUE_IN_PROGRESS.equals(getOrderProcessStatus(planA));
	}
	public static LocalDate getEndOrEndingDate(ServiceAgreement sa) {
		// orElse evaluates getEndingDate even when an end date exists, but the stored ending date
		// is used only when the end date is null.
		return Optional.ofNullable(sa.getEndDate()).orElse(getEndingDate(sa));
	}
	public static LocalDate getEndingDate(ServiceAgreement sa) {
		try {
			return DateFormatter.parseDateOnly(sa.getProperty(ServiceAgreementOrderStatus.PROPERTY_ID_PROCESS_ENDING_DATE),null);
		} catch (DateTimeParseException e) {
			
			// A malformed stored date is printed and treated as absent.
			e.printStackTrace();
			return null;
		}
	}
	
	public static void setEndingProcessStatus(ServiceAgreement prev,ServiceAgreement updated, Map<String,String> properties) {
		// Agreements that are completed or already ended are left unchanged.
		if (!(isCompleted(prev)  || isEnded(prev))) {
			// Example: a previous end date of today or earlier gives ENDED. A later or missing end
			// date gives ENDING and records the updated agreement's end date as the ending date.
			if (prev.getEndDate() != null && !(LocalDate.now().isBefore(prev.getEndDate()))) {
				properties.put(ServiceAgreementOrderStatus.PROPERTY_ID_PROCESS,ServiceAgreementOrderStatus.PROPERTY_VALUE_ENDED);
			} else {
				properties.put(ServiceAgreementOrderStatus.PROPERTY_ID_PROCESS,ServiceAgreementOrderStatus.PROPERTY_VALUE_ENDING);
				properties.put(ServiceAgreementOrderStatus.PROPERTY_ID_PROCESS_ENDING_DATE,DateFormatter.formatDateOnly(updated.getEndDate(),null));
			}
		}
	}
}
