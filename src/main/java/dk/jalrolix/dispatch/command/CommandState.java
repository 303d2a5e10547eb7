/*
 * The states a command passes through, with a test for the ended states and a merge that picks the
 * dominant one of two states.
 */
package dk.jalrolix.dispatch.command;

import java.util.List;

public enum CommandState {
    Requested,
    Pending,
    Initiated,
    Completed,
    Failed,
    Stopped,
    Cancelled;
    
    /**
     * A command has ended once it is completed, failed, stopped or cancelled.
     */
    public static boolean hasEnded(CommandState state) {
        return state == Completed || state == Failed || state == Stopped || state == Cancelled;
    }

    /**
     * Returns whichever of the two states comes first in this fixed order, so Failed beats
     * everything. For example, merge(Pending, Completed) gives Pending.
     */
    public static CommandState merge(CommandState a, CommandState b) {
        List<CommandState> order = List.of(Failed, Requested, Pending, Initiated, Cancelled, Stopped, Completed);
        return order.get(Math.min(order.indexOf(a),order.indexOf(b)));
    }
}
