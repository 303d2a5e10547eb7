/*
 * Holds one typed setting read from a single property of a property set, with a default to fall
 * back on. The constructor looks the set up once and hands the raw string to setValue, which
 * decodes it with the subclass's decodeValue and uses defaultValue when the string is null or
 * decodes to null, logging which case applied. Static factories build anonymous subclasses for
 * booleans, integers, longs, doubles, strings, colours and enums. get returns the last decoded
 * value; nothing here re-reads the set after construction.
 */
package dk.jalrolix.dispatch.property;

import java.awt.Color;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

public abstract class PropertySetValue<T> implements Supplier<T> {
	
	
	protected final Logger log = Logger.getLogger(this.getClass().getName());
	T value = null;
	/**
	 * Last raw string passed to setValue, possibly null; it is kept so a new default can be
	 * applied without re-reading the set.
	 */
	String rawValue = null;
	Consumer<T> myCallback;
	protected String propertySetId;
	protected String propertyId;
	protected T defaultValue;
	
	
	public PropertySetValue(PropertyService propertyService, String propertySetId,
			String propertyId, T defaultValue) {
		this.propertySetId = propertySetId;
		this.propertyId = propertyId;
		this.defaultValue = defaultValue;

		String newValue = null;
		PropertySet configuration = propertyService.getResource(propertySetId);
		if (configuration != null) {
			newValue = configuration.getProperty(propertyId);
		}
		setValue(newValue);
	}

	/**
	 * Re-decodes the kept raw string, so when it was null or invalid the new default takes effect
	 * at once.
	 */
	public void setDefaultValue(T defaultValue) {
		this.defaultValue = defaultValue;
		setValue(this.rawValue);
	}

	@Override
	public T get() {
		return getValue();
	}
		
	protected void setValue(String newValue) {
		this.rawValue = newValue;
			
		
		// A null result from decodeValue means the string is unusable, which also leads to the
		// default.
		if (newValue != null) {
			value = decodeValue(newValue);
			if (value != null) {
				log.info(String.format(
						"Using specified value for propertySet=%s, propertyName=%s, value=%s, specified=%s",
						propertySetId, propertyId, Objects.toString(value),
						newValue));
			} else {
				value = defaultValue;
				log.warning(String
						.format("Unable to use specified value. Using default value for propertySet=%s, propertyName=%s, value=%s, specified=%s",
								propertySetId, propertyId,
								Objects.toString(value), newValue));
			}
		} else {
			value = defaultValue;
			log.info(String.format(
					"Using default value for propertySet=%s, propertyName=%s, value=%s",
					propertySetId, propertyId, value));
		}

	}

	public static PropertySetValue<Boolean> getBooleanValue(
			PropertyService propertyService, String propertySetId,
			String propertyId, Boolean defaultValue) {
		return new PropertySetValue<Boolean>(propertyService, propertySetId,
				propertyId, defaultValue) {

			@Override
			protected Boolean decodeValue(String v) {
				return decodeBoolean(v);
			}
		};

	}

	/**
	 * parseBoolean yields true only for "true" in any letter case and never null; "yes" gives
	 * false, so the default applies only when the property is missing.
	 */
	protected static Boolean decodeBoolean(String v) {
		return Boolean.parseBoolean(v);
	}

	public static PropertySetValue<Integer> getIntegerValue(
			PropertyService propertyService, String propertySetId,
			String propertyId, Integer defaultValue) {
		return new PropertySetValue<Integer>(propertyService, propertySetId,
				propertyId, defaultValue) {

			@Override
			protected Integer decodeValue(String v) {
				return decodeInteger(v);
			}
		};
	}
	
	/**
	 * Digits only: "-5" or " 42" give null and thus the default; a digit string beyond
	 * Integer.MAX_VALUE makes parseInt throw NumberFormatException, which is not caught here.
	 */
	protected static Integer decodeInteger(String v) {
		return v.matches("\\d+") ? Integer.valueOf(Integer.parseInt(v))
				: null;
	}
	
	public static PropertySetValue<Long> getLongValue(
			PropertyService propertyService, String propertySetId,
			String propertyId, Long defaultValue) {
		return new PropertySetValue<Long>(propertyService, propertySetId,
				propertyId, defaultValue) {

			@Override
			protected Long decodeValue(String v) {
				return decodeLong(v);
			}
		};
	}

	/**
	 * Same digit-only rule as integers, with a digit string beyond Long.MAX_VALUE throwing
	 * NumberFormatException.
	 */
	protected static Long decodeLong(String v) {
		return v.matches("\\d+") ? Long.valueOf(Long.parseLong(v))
				: null;
	}
	
	public static PropertySetValue<Double> getDoubleValue(
			PropertyService propertyService, String propertySetId,
			String propertyId, Double defaultValue) {
		return new PropertySetValue<Double>(propertyService, propertySetId,
				propertyId, defaultValue) {

			@Override
			protected Double decodeValue(String v) {
				return decodeDouble(v);
			}
		};
	}

	/**
	 * Accepts whatever parseDouble accepts, such as "-2.5" or "1e3"; anything else becomes null.
	 */
	protected static Double decodeDouble(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException ex) {
			return null;
		}
	}
	
	public static PropertySetValue<String> getStringValue(PropertyService propertyService, String propertySetId, String propertyId, String defaultValue) {
		return new PropertySetValue<String>(propertyService, propertySetId, propertyId, defaultValue) {
			@Override
			protected String decodeValue(String v) {
				return decodeString(v);
			}
		};
	}
	
	/**
	 * Every non-null raw string is used as it is, including the empty string.
	 */
	protected static String decodeString(String v) {
		return v;
	}
	
	public static PropertySetValue<Color> getColorValue(PropertyService propertyService, String propertySetId, String propertyId, Color defaultValue) {
		return new PropertySetValue<Color>(propertyService, propertySetId, propertyId, defaultValue) {
			@Override
			protected Color decodeValue(String v) {
				return decodeColor(v);
			}
		};		
	}
	
	/**
	 * Needs three comma-separated digit groups without spaces, as in "255,128,0"; "255, 128, 0"
	 * gives null, and a component above 255 makes the Color constructor throw
	 * IllegalArgumentException.
	 */
	protected static Color decodeColor(String v) {
		if (v.matches("\\d+,\\d+,\\d+")) {
			String[] rgb = v.split(",");
			return new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
		}
		return null;
	}
	
	
	
	public static <E extends Enum<E>> PropertySetValue<E> getEnumValue(
			PropertyService propertyService, String propertySetId,
			String propertyId, Class<E> type, E defaultValue) {
		return new PropertySetValue<E>(propertyService, propertySetId,
				propertyId, defaultValue) {

			@Override
			protected E decodeValue(String v) {
				return decodeEnum(v, type);
			}
		};
	}

	/**
	 * Tries the trimmed name exactly, then in upper case, so " red " matches a constant RED; any
	 * other text gives null.
	 */
	protected static <E extends Enum<E>> E decodeEnum(String v, Class<E> type) {
		try {
			return Enum.valueOf(type, v.trim());
		} catch (IllegalArgumentException ex) {
			try {
				return Enum.valueOf(type, v.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	/**
	 * Returns null when the string cannot be used, so setValue falls back to the default.
	 */
	protected abstract T decodeValue(String value);

	public T getValue() {
		return value;
	}

	
	
}
