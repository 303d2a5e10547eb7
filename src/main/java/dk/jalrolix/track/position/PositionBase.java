/*
 * Derives equality, hash code and text for any Position from just getCRS() and getPosition(). Two
 * positions of different classes with the same CRS and coordinate array are therefore equal.
 */
package dk.jalrolix.track.position;

import java.util.Arrays;
import java.util.Locale;

public abstract class PositionBase implements Position {
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        
        if (o instanceof Position) {
            Position pos = (Position)o;
            result = this.getCRS().equals(pos.getCRS()) &&
                     Arrays.equals(this.getPosition(), pos.getPosition());
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        return 31 * this.getCRS().hashCode() + Arrays.hashCode(this.getPosition());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s:(%s)", this.getCRS(),
                Arrays.toString(this.getPosition()));
    }
    
}
