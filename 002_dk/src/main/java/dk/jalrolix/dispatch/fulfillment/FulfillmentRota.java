package dk.jalrolix.dispatch.fulfillment;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Describes planned fulfillment for an event in a rota plan. FulfillmentTarget
 * for e.g. duration of a visit and planned vist distribution is incorporated in
 * the following sets, depending on the time of day targets for visits have
 * been defined:
 * 
 * Each time slot that have explicit targets:
 * 
 * {@link FulfillmentDuration}
 * {@link FulfillmentFrequency}
 */
public class FulfillmentRota implements Fulfillment {

    /**
     * The given collections are kept as passed. The copy constructor shares them with its source.
     */
    private Collection<FulfillmentDuration> durationState;
    private Collection<FulfillmentFrequency> frequencyState;
    
    public FulfillmentRota(FulfillmentRota f) {
        this(f.durationState, f.frequencyState);
    }

    public FulfillmentRota(Collection<FulfillmentDuration> durationState, Collection<FulfillmentFrequency> frequecyState) {
        this.durationState = durationState;
        this.frequencyState = frequecyState;
    }

    public Collection<FulfillmentDuration> getDurationState() {
        return durationState;
    }

    public Collection<FulfillmentFrequency> getFrequencyState() {
        return frequencyState;
    }
    
    /**
     * Builds a new stream on each call because a stream can be consumed only once, and
     * getOverallState queries it several times.
     */
    private Stream<Status> getStatus(boolean ignoreFrequency) {
        if (ignoreFrequency) {
            return durationState.stream().map(e -> e.getStatus());                        
        } else {
            return Stream.concat(
                    durationState.stream().map(e -> e.getStatus()),
                    frequencyState.stream().map(e -> e.getStatus()));            
        }        
    }
    
    /**
     * Precedence: no statuses gives UNKNOWN, all OK gives OK, any OVER beats UNDER, and a mix of
     * only OK and UNKNOWN gives UNKNOWN. Example: {OK, UNDER, OVER} gives OVER.
     */
    @Override
    public Status getOverallState(boolean ignoreFrequency) {
        if (getStatus(ignoreFrequency).count() == 0) {
            return Status.UNKNOWN;            
        }
        else if (getStatus(ignoreFrequency).allMatch(Status.OK::equals)) {
            return Status.OK;
        } else if (getStatus(ignoreFrequency).anyMatch(Status.OVER::equals))  {
            return Status.OVER;           
        } else if (getStatus(ignoreFrequency).anyMatch(Status.UNDER::equals))  {
            return Status.UNDER;           
        } else {
            return Status.UNKNOWN;
        }
    }

}
