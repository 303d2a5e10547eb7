/*
 * One place in a plan, holding an id, an address, a position and arrival and departure times in
 * epoch milliseconds, with times shown as HH:mm. The second constructor takes the times from the
 * WhenDate's start and end.
 */
package dk.jalrolix.sensing.locationanalysis;

import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.track.position.WGS84Position;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlanElement {
    private String id;
    protected String address;
    protected int duration;
    private WGS84Position position;

    /**
     * 0 means not set; an element with both times unset contains only timestamp 0.
     */
    private long arrivalTimestamp = 0;
    private long departureTimestamp = 0;

    public PlanElement(String id, String address, WGS84Position position) {
        this.id = id;
        this.address = address;
        this.position = position;
    }

    public PlanElement(String id,
                       String address,
                       WGS84Position position,
                       WhenDate when) {
        this(id, address, position);
        setArrivalTimestamp(when.getStartTime().getTime());
        setDepartureTimestamp(when.getEndTime().getTime());
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public WGS84Position getPosition() {
        return position;
    }

    /**
     * Rounds up to whole minutes, so 61000 ms gives 2; a departure still 0 after an arrival is set
     * gives a negative value.
     */
    public double getDuration() {
        long duration = this.getDepartureTimestamp() - this.getArrivalTimestamp();
        return (int)Math.ceil(duration / 1000.0 / 60.0);
    }

    public String getArrival() {
        return timestampToTimestring(arrivalTimestamp);
    }

    public String getDeparture() {
        return timestampToTimestring(departureTimestamp);
    }

    /**
     * Both ends are inclusive, so an element ending at t and the next one starting at t both
     * contain t.
     */
    public boolean contains(long timestamp) {
        return this.arrivalTimestamp <= timestamp && timestamp <= departureTimestamp;
    }

    public long getArrivalTimestamp() {
        return arrivalTimestamp;
    }

    public void setArrivalTimestamp(long arrivalTimestamp) {
        this.arrivalTimestamp = arrivalTimestamp;
    }

    public long getDepartureTimestamp() {
        return departureTimestamp;
    }

    public void setDepartureTimestamp(long departureTimestamp) {
        this.departureTimestamp = departureTimestamp;
    }

    /**
     * Checks only the length and the colon, so "08:30" passes, and so does any five characters
     * with ':' at index 2.
     */
    protected boolean checkValidTime(String time) {
        boolean result;
        result = time.length() == 5;
        result = result && time.charAt(2) == ':';
        return result;
    }
    
    /**
     * Uses the JVM's default time zone and drops the date, so times on different days can print
     * the same; a new formatter is made for each call.
     */
    public String timestampToTimestring(long ts){
    	Date d = new Date(ts);
        SimpleDateFormat ft = new SimpleDateFormat("HH:mm");
        return ft.format(d);
    }
}
