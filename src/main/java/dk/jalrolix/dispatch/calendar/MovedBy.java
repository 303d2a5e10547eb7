/*
 * Records who moved a visit, and optionally their id, as a small JSON object in the visit's
 * "movedBy" property. encode and decode convert between the record and that JSON. The static
 * readers parse the stored string back. Older markers in the "notes" property still count as a
 * mover.
 */
package dk.jalrolix.dispatch.calendar;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public record MovedBy(MovedBy.Mover mover, String id) {

	private static final String PROPERTY_NOTES = "notes";
	private static final String MOVED_BY_CUSTOMER = "MOVED_BY_CUSTOMER";
	private static final String MOVED_BY_OFFICE = "MOVED_BY_OFFICE";

	public static final String PROPERTY_VISIT_MOVEDBY = "movedBy";

	public enum Mover {
		Customer,
		Employee,
		Delegate,
		Unknown;
	}

	/**
	 * Map.of rejects null values, so a null id needs the branch that writes only "mover".
	 */
	public static JSONObject encode( MovedBy by ) {
		if( by.id != null ) {
			return new JSONObject( Map.of( "mover", by.mover.name(), "id", by.id ) );
		}
		else {
			return new JSONObject( Map.of( "mover", by.mover.name() ) );
		}
	}

	/**
	 * The mover name must match a constant exactly, or valueOf throws IllegalArgumentException; an
	 * absent "id" gives a null id.
	 */
	public static MovedBy decode( JSONObject json ) throws JSONException {
		if( json.has( "id" ) ) {
			return new MovedBy( Mover.valueOf( json.getString( "mover" ) ), json.getString( "id" ) );
		}
		else {
			return new MovedBy( Mover.valueOf( json.getString( "mover" ) ), null );
		}
	}

	public static boolean isMarkedMovedBy( ServiceVisit v ) {
		return v.getProperty( PROPERTY_VISIT_MOVEDBY ) != null;
	}

	/**
	 * The movedBy property takes precedence over notes. The notes text "MOVED_BY_OFFICE" maps to
	 * Employee. Malformed JSON is caught, printed and reported as Unknown, but only JSONException
	 * is caught here.
	 */
	public static Mover getMovedByMover( AbstractResource v ) {
		// First check the movedBy property
		try {
			if( v.getProperty( PROPERTY_VISIT_MOVEDBY ) != null ) {
				var mb = decode( new JSONObject( v.getProperty( PROPERTY_VISIT_MOVEDBY ) ) );
				return mb.mover;
			}
			// Fall back to markers in the notes property
			if( MOVED_BY_CUSTOMER.equals( v.getProperty( PROPERTY_NOTES ) ) ) {
				return MovedBy.Mover.Customer;
			}
			if( MOVED_BY_OFFICE.equals( v.getProperty( PROPERTY_NOTES ) ) ) {
				return MovedBy.Mover.Employee;
			}
		}
		catch( JSONException e ) {
			e.printStackTrace();
		}
		return MovedBy.Mover.Unknown;
	}

	/**
	 * Malformed stored JSON is printed and gives null; a record stored without id also gives null.
	 */
	public static String getMovedById( ServiceVisit v ) {
		try {
			var mb = decode( new JSONObject( v.getProperty( PROPERTY_VISIT_MOVEDBY ) ) );
			return mb.id;
		}
		catch( JSONException e ) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Compares the raw stored strings, so two absent properties count as unchanged. The same mover
	 * and id written with keys in a different order count as changed.
	 */
	public static boolean changedMovedBy( ServiceVisit prev, ServiceVisit updated ) {
		// There is a difference between them
		return !Objects.equals( prev.getProperty( PROPERTY_VISIT_MOVEDBY ), updated.getProperty( PROPERTY_VISIT_MOVEDBY ) );
	}

}
