/*
 * Wait strategy that returns the same fixed delay for every attempt number.
 */
package dk.jalrolix.dispatch.util;

public class ConstantWait implements WaitStrategy {

    private long wait;

    public ConstantWait(long wait) {
        this.wait = wait;
    }

    @Override public long getNextTime(int attempt) {
        return wait;
    }

}
