/*
 * Holds a named standard time slot (a When) under an id. Equality and hashing use only the id, so
 * two instances with the same id are equal even if their names or time slots differ. toString
 * returns the display name.
 */
package dk.jalrolix.dispatch.time;

/** Encode a standard part of a day for when encoding */
public class PartOfDay {
    
    private final String id;
    private final When when;
    private final String name;

    public PartOfDay(String id, String name, When timeOfDay) {
        this.id = id;
        this.when = timeOfDay;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
        
    public When getWhen() {
        return when;
    }
    
    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj instanceof PartOfDay ? this.id.equals(((PartOfDay)obj).id) : false;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
}
