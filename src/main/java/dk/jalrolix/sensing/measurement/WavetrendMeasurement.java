/*
 * A Wavetrend tag reading, parsed from or written to a tab-separated line of twelve numeric
 * fields. It is exposed as a proximity measurement keyed by tag id, with RSSI as the distance
 * indicator. decode splits a line and the private array constructor parses the fields in order.
 * encode writes them back in the same order, and getData and toString both return that line.
 * Fields hold -1 until they are set.
 */
package dk.jalrolix.sensing.measurement;

import dk.jalrolix.sensing.proximity.Proximity;

import java.util.Map;
import java.util.TreeMap;

public class WavetrendMeasurement implements ProximityMeasurement{

	public static final String TYPE_ID = "wavetrend";
	
	/**
	 * Byte fields hold signed values from -128 to 127; Byte.parseByte rejects text outside that
	 * range with NumberFormatException.
	 */
	private byte readerID = -1;
	private byte interval= -1;
	private byte counter = -1;
	private byte firmwareVersion = -1;
	private byte alarmCounter = -1;
	private int age = -1;
	private int siteCode = -1;
	private int tagID = -1;
	private byte tagType = -1;
	private byte readerAddress = -1;
	private int rssiValue = -1;
	private byte alarmByte = -1;

    long timestamp = 0;
    private String id;

    /**
     * Shared by the other two constructors to set the time and sensor id.
     */
    private WavetrendMeasurement(long timestamp, String id) {
        this.timestamp = timestamp;
        this.id = id;
    }


    public WavetrendMeasurement(long timestamp, String id,
                                byte readerID, byte interval, byte counter,
                                byte firmwareVersion, byte alarmCounter, int age, int siteCode, int tagID, byte tagType,
                                byte readerAdress, int rssiValue, byte lastByteAlarmState
                                ) {
        this(timestamp, id);

        this.readerID = readerID;
        this.interval = interval;
        this.counter = counter;
        this.firmwareVersion = firmwareVersion;
        this.alarmCounter = alarmCounter;
        this.age = age;
        this.siteCode = siteCode;
        this.tagID = tagID;
        this.tagType = tagType;
        this.readerAddress = readerAdress;
        this.rssiValue = rssiValue;
        this.alarmByte = lastByteAlarmState;

    }

	// Fields are read in the same tab-separated order that encode() writes them
	private WavetrendMeasurement(long timestamp, String id, String[] values){
        // Needs at least twelve entries: fewer throw ArrayIndexOutOfBoundsException, extra entries
        // are ignored, and non-numeric text throws NumberFormatException.
        this(timestamp, id);
		int i=0;
		// The index order must match encode; for example, values[10] becomes rssiValue.
		readerID = Byte.parseByte(values[i++]);
		interval = Byte.parseByte(values[i++]); 
		counter = Byte.parseByte(values[i++]);
		firmwareVersion = Byte.parseByte(values[i++]);
		alarmCounter = Byte.parseByte(values[i++]);
		age  = Integer.parseInt(values[i++]);
		siteCode = Integer.parseInt(values[i++]);
		tagID = Integer.parseInt(values[i++]);
		tagType = Byte.parseByte(values[i++]);
		readerAddress = Byte.parseByte(values[i++]);
		rssiValue = Integer.parseInt(values[i++]);
		alarmByte = Byte.parseByte(values[i++]);
	}
	
	public byte getReaderID() {
		return readerID;
	}

	public byte getInterval() {
		return interval;
	}

	public byte getCounter() {
		return counter;
	}

	public byte getFirmwareVersion() {
		return firmwareVersion;
	}

	public byte getAlarmCounter() {
		return alarmCounter;
	}

	public int getAge() {
		return age;
	}

	public int getSiteCode() {
		return siteCode;
	}

	public int getTagID() {
		return tagID;
	}

	public byte getTagType() {
		return tagType;
	}

	public byte getReaderAddress() {
		return readerAddress;
	}

	public int getRssiValue() {
		return rssiValue;
	}

	public byte getAlarmByte() {
		return alarmByte;
	}

	@Override
	public String toString() {
		return encode();
	}

	public String encode() {
		// Example: the fields 1,2,3,4,5,6,7,8,9,10,-60,0 are written as those numbers joined by
		// tabs, and decode parses that line back to the same values.
		String returnString= new String(readerID + "\t"+ interval + "\t" + counter + "\t" + firmwareVersion + "\t" 
				+ alarmCounter + "\t" + age + "\t" + siteCode + "\t" + tagID + "\t" + tagType + "\t" + readerAddress + "\t" + rssiValue + "\t" + alarmByte);
		return returnString;
	}

	@Override
	public Object getData() {
		// Re-encodes from the fields on each call instead of keeping the input text, so extra
		// entries or formatting in the original line are not preserved.
		return encode();
	}

	@Override
	public String getSensorId() {
		return id;
	}

	@Override
	public long getTimeOfMeasurement() {
		return timestamp;
	}

    public static WavetrendMeasurement decode(String sensorId, long timestamp, String encoding) {
        // A plain tab split drops trailing empty fields, so a line ending in tabs yields fewer
        // than twelve parts.
        String[] split = encoding.split("\t");
        return new WavetrendMeasurement(timestamp, sensorId, split);

    }

    @Override
    public String getType() {
        return TYPE_ID;
    }

    @Override
    public Proximity getProximity() {
        return new Proximity() {

            @Override
            public String getProximityId() {
                // The tag id, as decimal text, is the proximity id; the reader is not part of it.
                return Integer.toString(tagID);
            }

            @Override
            public double getDistanceIndicator() {
                return rssiValue;
            }
        };
    }

    @Override
    public Map<String, String> getProperties() {
        // A new empty map is made on each call, so anything a caller adds to it is lost.
        return new TreeMap<String, String>();
    }

    @Override
    public String getDeviceId() {
        // No device id is kept, so this is always null.
        return null;
    }
}
