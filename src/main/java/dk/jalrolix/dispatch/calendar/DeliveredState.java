/*
 * Stores and reads a visit's delivery outcome as the enum name in the "deliveredState" property,
 * and combines it with the visit life-cycle state to decide whether a visit may still change.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Map;

public enum DeliveredState {
	Delivered,
	NotDelivered,
	Undefined;

	public static final String PROPERTY_ID = "deliveredState";

	public static void setState( Map<String, String> prop, DeliveredState state ) {
		prop.put( PROPERTY_ID, state.name() );
	}

	/**
	 * A missing property, or a value that is not an exact constant name such as "delivered", gives
	 * Undefined; the failed valueOf is caught and only its stack trace is printed.
	 */
	public static DeliveredState getState( AbstractResource r ) {
		String p = r.getProperty( PROPERTY_ID );
		if( p != null ) {
			try {
				return DeliveredState.valueOf( p );
			}
			catch( Exception ex ) {
				ex.printStackTrace();
			}
		}
		return DeliveredState.Undefined;
	}

	public static boolean hasDeliveredState( ServiceVisit v ) {
		return getState( v ) != DeliveredState.Undefined;
	}

	/**
	 * True for a visit that is cancelled yet still carries a Delivered or NotDelivered state.
	 */
	public static boolean deliveredWithDeviation( ServiceVisit v ) {
		return VisitLifeCycleState.isCancelled( v ) && hasDeliveredState( v );
	}

	/**
	 * A visit may change only while it is neither completed nor cancelled with a delivered state.
	 */
	public static boolean mayChange( ServiceVisit v ) {
		return !VisitLifeCycleState.isCompleted( v ) && !deliveredWithDeviation( v );
	}

}
