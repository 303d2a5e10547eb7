/*
 * Labels each measurement with an activity, or none, by dynamic programming over the measurements
 * in key order. doPrediction turns the provider's tags into one confidence series per enum
 * constant. calc then fills, one step at a time, an idle best score and per-activity scores for
 * runs of every length ending at that step. trace walks back from the last step, writing an
 * ActivityPrediction per key into activities, which getPrediction reads. A run only counts once
 * its key span divided by 1000 reaches minDuration, and each idle step earns treshhold.
 */
package dk.jalrolix.sensing.activity;

import dk.jalrolix.sensing.measurement.Measurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ActivityPeriodPrediction<M extends Measurement, E extends Enum<E>> {
    /**
     * Caps run length in steps; each step stores up to this many scores per activity.
     */
    private static final int MAX_DURATION_MEASUREMENTS = 1000;
    private MeasurementTagProvider<M, E> provider;
    
    /**
     * Keyed by measurement key and written by trace but never cleared, so entries from an earlier
     * doPrediction call remain unless the same key recurs.
     */
    Map<Long, ActivityPrediction<E>> activities = new TreeMap<Long, ActivityPrediction<E>>();
    /**
     * Per activity, per step i, a list whose index d holds the total for a run of exactly d steps
     * ending at i, preceded by the idle best; index 0 is always 0.
     */
    private EnumMap<E, ArrayList<ArrayList<Double>>> ongoingScore;
    private ArrayList<Idle> idleScore;
    private ArrayList<Long> timestamps;
    private EnumMap<E, ArrayList<Double>> predictions;
    
    private int treshhold;
    private int minDuration; 
    
    private class Idle {
        double score;
        E activity;
        int duration;
        
        public Idle(double score, E activity, int duration) {
            this.score = score;
            this.activity = activity;
            this.duration = duration;
        }
    }
    
    
    
    public ActivityPeriodPrediction(MeasurementTagProvider<M,E> provider,
            int treshhold, int minDuration) {
        this.provider = provider;
        this.treshhold = treshhold;
        this.minDuration = minDuration;

    }
    
    public void doPrediction(TreeMap<Long, M> measurements) {
        this.ongoingScore = new EnumMap<E, ArrayList<ArrayList<Double>>>(provider.getTags());
        this.predictions = new EnumMap<E, ArrayList<Double>>(provider.getTags());
        
        this.timestamps = new ArrayList<>();
        measurements.keySet().forEach(timestamps::add);
        
        for(M m : measurements.values()) {
            // Every constant starts at 0.0, so a measurement without a prediction for an activity
            // still adds a zero and each series stays aligned with timestamps.
            Map<E, Double> confidences
                = EnumSet.allOf(provider.getTags()).stream()
                    .collect(Collectors.toMap(Function.identity(), e -> 0.0));
            
            List<? extends MeasurementTag<E>> tags = provider.getTags(m);
            for(MeasurementTag<E> ap : tags) {
                // Only ActivityPrediction tags contribute; if two name the same activity, the
                // later one's confidence wins.
                if(ap instanceof ActivityPrediction<?>) {
                    @SuppressWarnings("unchecked")
                    int confidence = ((ActivityPrediction<E>) ap).getConfidence();
                    confidences.put(ap.getActivity(), (double) confidence);
                }
            }
            
            confidences.entrySet().forEach(e -> {
                ArrayList<Double> list = predictions.get(e.getKey());
                if(list == null) {
                    list = new ArrayList<>();
                    predictions.put(e.getKey(), list);
                }
                
                list.add(e.getValue());
            });
        }
        
        this.idleScore = new ArrayList<>();
        for(E activity : predictions.keySet()) {
            ongoingScore.put(activity, new ArrayList<>());
        }
        calc(measurements.size());
        
        trace(measurements.size());
        
    }
    
    public List<ActivityPrediction<E>> getPrediction(long t) {
        ActivityPrediction<E> p = activities.get(t);
        if(p != null && p.getActivity() != null)
            return Arrays.asList(p);
        return Arrays.asList();
    }

    
    private void trace(int n) {
        int i = n-1;
        while(i >= 0) {
            Idle before = idleScore.get(i);
            Idle idle = idleScore.get(i);
            // Average confidence over the run: a score of 900 at step 9 with duration 3 and 600 at
            // step 6 gives (900 - 600) / 3 = 100. For an idle step duration is 0, the division
            // gives NaN and the cast yields 0.
            int myConfidence = (int) ((idle.score - idleScore.get(i - before.duration).score) / before.duration);
            
            // Step i itself is stored with no activity; only the duration - 1 steps before it
            // receive the run's activity, and the walk then jumps back duration steps.
            addActivity(i, null, myConfidence, before.duration);
            if(idle.activity != null) {
                for(int j = 1; j < before.duration; j++) {
                    addActivity(i-j, idle.activity, myConfidence, before.duration);
                }
                
                i -= before.duration;
            } else {
                i--;
            }
        }
    }
    
    private void addActivity(int i, E activity, int confidence, int duration) {
        long t = timestamps.get(i);
        activities.put(t, new ActivityPrediction<>(activity, confidence));
        
    }
    
    /**
     * null stands for idle, which earns the fixed treshhold at every step.
     */
    private double score(E activity, int i) {
        if(activity != null) {
            ArrayList<Double> list = predictions.get(activity);
            return list.get(i);
        } else {
            return treshhold;
        }
    }

    /**
     * Step i's idle score reads the ongoing scores of step i - 1 and vice versa, so both are
     * filled together, step by step, in order.
     */
    private void calc(int n) {
        for(int i = 0; i < n; i++) {
            idleScore.add(calcIdle(i));
            calcOngoing(i);
        }
    }

    private void calcOngoing(int i) {
        for(Map.Entry<E, ArrayList<ArrayList<Double>>> entry : ongoingScore.entrySet()) {
            E activity = entry.getKey();
            ArrayList<Double> ongoingByDuration = new ArrayList<>(i);

            for (int duration = 0; duration < Math.min(i, MAX_DURATION_MEASUREMENTS); duration++) {
                double score = calcOngoing(activity, i, duration);
                ongoingByDuration.add(score);
            }

            entry.getValue().add(ongoingByDuration);
        }
    }

    private double calcOngoing(E activity, int i, int duration) {
        if (i == 0 || duration == 0) {
            return 0.0;
        } else {
            double ongoing = ongoingScore.get(activity).get(i - 1).get(duration - 1);
            double idle = 0.0;
            if (duration == 1) {
                // From measurement before, single reading.
                idle = idleScore.get(i - 1).score;
            }
            return score(activity, i) + Math.max(idle, ongoing);
        }
    }

    private Idle calcIdle(int i) {
        if(i == 0)
            return new Idle(0.0, null, 0);
        
        Idle prev = idleScore.get(i-1);
        //Inactive
        Idle best = new Idle(prev.score + score(null, i), null, 0);
        
        // The default is staying idle with the previous best plus treshhold; a run replaces it
        // only with a strictly higher score, so ties keep idle or the earlier activity in ordinal
        // order.
        for(Map.Entry<E, ArrayList<ArrayList<Double>>> entry : ongoingScore.entrySet()) {
            E activity = entry.getKey();
            ArrayList<Double> ongoingByDuration = entry.getValue().get(i - 1);

            for (int duration = 1; duration < Math.min(i, MAX_DURATION_MEASUREMENTS); duration++) {
                // Run lengths whose span is too short get weight 0 and cannot win. With keys 0,
                // 3000, 6000, ..., minDuration 10 and i = 5, duration 3 spans (15000 - 6000) /
                // 1000 = 9 and is dropped, while duration 4 spans 12 and counts.
                double score = weightActivity(activity, i, duration) * ongoingByDuration.get(duration - 1);
                if (score > best.score) {
                    best.score = score;
                    best.activity = activity;
                    best.duration = duration;
                }
            }
        }
        
        return best;
    }
    
    private final double weightActivity(E a, int i, int duration) {
        if(getTime(i, duration) < minDuration) {
            return 0.0;
        } else {
            return 1.0;
        }
    }

    private double getTime(int i, int duration) {
        if(i - duration < 0)
            return 0;
        return (timestamps.get(i) - timestamps.get(i - duration)) / 1000.0;
    }
}
