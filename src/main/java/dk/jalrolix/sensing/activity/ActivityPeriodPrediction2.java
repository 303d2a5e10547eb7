/*
 * Labels each measurement with an activity, or none, by a second dynamic-programming scheme in
 * which activities are enum ordinals and the extra index noActivity stands for idle. doPrediction
 * loads the keys and per-activity confidence series, and precomputes for each key how far back a
 * run must reach. Then, for each step in order, calcImmature extends partial runs, calcMature
 * keeps each activity's best run that is long enough, and calcResult picks the best total across
 * activities. trace walks resultScore back from the last step, writes an ActivityPrediction per
 * key into activities and prints each one.
 */
package dk.jalrolix.sensing.activity;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.time.WhenDate;
import dk.jalrolix.sensing.measurement.Measurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ActivityPeriodPrediction2<M extends Measurement, E extends Enum<E>> {

    private MeasurementTagProvider<M, E> provider;

    /**
     * Written by trace but never cleared, so keys from an earlier doPrediction call stay unless
     * the same key recurs.
     */
    Map<Long, ActivityPrediction<E>> activities = new TreeMap<Long, ActivityPrediction<E>>();

    //Contains confidence scores for all timestamps, broken down per activity
    private HashMap<Integer, ArrayList<Double>> predictions;
    
    //Contains timestamps for all measurements
    private ArrayList<Long> timestamps;

    // Contains the maximum number of previous measurements covering minDuration, relative to the current measurement.
    private HashMap<Long, Integer> lookback;

    //Contains all paths for each timestamp, broken down both by activity AND measurements included.
    private HashMap<Integer, ArrayList<ArrayList<Double>>> immatureScoresByActivity;

    // Contains the best mature match for each timestamp, broken down per activity
    private HashMap<Integer, ArrayList<Result>> matureScore;

    // Contains the best match for timestamp i, regardless of activity
    private ArrayList<Result> resultScore;
    
    private int treshhold;
    private int minDuration;
    /**
     * Set from the number of series, so every per-activity loop runs over noActivity + 1 indices,
     * the last being idle.
     */
    private int noActivity;
    
    /**
     * Best path ending at a step: total score, activity index (noActivity for idle) and the number
     * of steps in its last run.
     */
    private class Result {
        double score;
        int activity;
        int duration;

        public Result(double score, int activity, int duration) {
            this.score = score;
            this.activity = activity;
            this.duration = duration;
        }
    }



    public ActivityPeriodPrediction2(MeasurementTagProvider<M,E> provider,
            int treshhold, int minDuration) {
        this.provider = provider;
        this.treshhold = treshhold;
        this.minDuration = minDuration;

    }

    public void doPrediction(TreeMap<Long, M> measurements) {
        
        loadTimestamps(measurements);
        loadPredictions(measurements);
        
        
        // With at least one measurement there is one series per enum constant, so ordinals 0 to
        // size - 1 are activities and size itself is idle.
        noActivity = predictions.size();
        
        immatureScoresByActivity = new HashMap<>();
        matureScore = new HashMap<>();
        
        for (int activity = 0; activity <= noActivity; activity++) {
            immatureScoresByActivity.put(activity, new ArrayList<>(measurements.size()));
            matureScore.put(activity, new ArrayList<>(measurements.size()));

        }
        
        resultScore = new ArrayList<>(measurements.size());
        calc(measurements.size());
        
        trace(measurements.size());

    }

    private void loadTimestamps(TreeMap<Long,M> measurements) {
        timestamps = new ArrayList<>(measurements.size());
        measurements.keySet().forEach(timestamps::add);

        lookback = new HashMap<>();
        // Two-pointer pass: j only moves forward and stops at the first step whose whole-second
        // gap to i is at most minDuration. With keys 0, 5000, 10000, 15000 and minDuration 8,
        // steps 0 and 1 get no entry and steps 2 and 3 get d = 2. The gap uses long division, so
        // 8999 ms counts as 8 seconds.
        int j = 0;
        for (int i = 0; i < timestamps.size(); i++) {
            long t = timestamps.get(i);
            while ((t - timestamps.get(j)) / 1000 > minDuration) {
                j++;
            }
            // No earlier step is far enough back yet, so this key has no entry and getLookBack
            // returns null for real activities here.
            if (j == 0)
                continue;
            int d = i - (j - 1);
            lookback.put(t, d);
        }
    }
    
    private void loadPredictions(TreeMap<Long,M> measurements) {

        predictions = new HashMap<>();
        for (M m : measurements.values()) {
            Map<E, Double> confidences
                    = EnumSet.allOf(provider.getTags()).stream()
                    .collect(Collectors.toMap(Function.identity(), e -> 0.0));

            List<? extends MeasurementTag<E>> tags = provider.getTags(m);
            for (MeasurementTag<E> ap : tags) {
                if (ap instanceof ActivityPrediction<?>) {
                    @SuppressWarnings("unchecked")
                    int confidence = ((ActivityPrediction<E>) ap).getConfidence();
                    confidences.put(ap.getActivity(), (double) confidence);
                }
            }

            confidences.entrySet().forEach(e -> {
                // Series are keyed by ordinal, matching the activity indices used by every score
                // lookup.
                int activity = e.getKey().ordinal();
                ArrayList<Double> list = predictions.get(activity);
                if (list == null) {
                    list = new ArrayList<>(measurements.size());
                    predictions.put(activity, list);
                }

                list.add(e.getValue());
            });
        }
    }

    public List<ActivityPrediction<E>> getPrediction(long t) {
        ActivityPrediction<E> p = activities.get(t);
        if (p != null && p.getActivity() != null)
            return Arrays.asList(p);
        return Arrays.asList();
    }

    
    private void trace(int n) {
        int i = n - 1;
        while (i >= 0) {
            Result result = resultScore.get(i);
            
            double prevScore;
            // A run starting at step 0 has nothing before it, so its confidence is its whole total
            // averaged over its length.
            if(i < result.duration) {
                prevScore = 0;
            } else {
                prevScore = resultScore.get(i-result.duration).score;
            }
            
            
            //Confidence is the average from start
            int myConfidence = (int) ((result.score - prevScore) / result.duration);

            // Every Result built here has duration of at least 1, so i always decreases and the
            // walk ends.
            for(int j = 0; j < result.duration; j++) {
                addActivity(i, result.activity, myConfidence, result.duration);
                i--;
            }
        }
    }

    private void addActivity(int i, int activity, int confidence, int duration) {
        // Index noActivity equals the constant count and maps to null, so idle steps are stored
        // with no activity and getPrediction returns an empty list for them.
        E[] l = provider.getTags().getEnumConstants();
        E e = (activity < l.length ? l[activity] : null);
        addActivity(i, e, confidence, duration);
    }

    private void addActivity(int i, E activity, int confidence, int duration) {
        long t = timestamps.get(i);
        activities.put(t, new ActivityPrediction<>(activity, confidence));
        // start and delta feed only the printed line below; they change nothing that is stored.
        When start = new When(WhenDate.minutesOnThisDay(new Date(timestamps.get(i))), (int)getTime(i, duration));
        int delta = (int)getTime(i, 1);
        System.out.println(i+": "+ start + ", activity=" + activity + ", conf=" + confidence + ", seconds=" + delta + ", observations=" + duration);        
    }

    /**
     * Idle earns the fixed treshhold at every step.
     */
    private double score(int activity, int i) {
        if (activity != noActivity) {
            ArrayList<Double> list = predictions.get(activity);
            return list.get(i);
        } else {
            return treshhold;
        }
    }

    /**
     * Order matters within a step: calcMature reads the immature and mature scores of step i - 1,
     * and calcResult reads the mature scores of step i just added.
     */
    private void calc(int n) {
        for (int i = 0; i < n; i++) {
            calcImmature(i);
            calcMature(i);
            calcResult(i);
        }
    }

    // Calculates for all activities. i is the timestamp for which this is done.
    private void calcImmature(int i) {
        for (int activity = 0; activity <= noActivity; activity++) {
            calcImmature(activity, i);
        }
    }

    // Calculates a list of scores for specific timestamp i for a given activity
    private void calcImmature(int activity, int i) {
        // Entry j (j of at least 1) of the list built here is resultScore[i - j] plus this
        // activity's scores over the last j steps, and entry 0 is resultScore[i - 1]; each entry
        // from 2 up extends entry j - 1 of the previous step.
        ArrayList<ArrayList<Double>> immatureScoresByObservation = immatureScoresByActivity.get(activity);
        double stepScore = score(activity, i);
        ArrayList<Double> immatureByDuration = new ArrayList<>(2);
        Double alt = null; //DEBUG

        // At step 0 there is no earlier result, so the list holds a single 0.0.
        if (i == 0) {
            immatureByDuration.add(0.0);

        } else
        {
            Result prevResult = resultScore.get(i - 1);

            // Continue break scores with this
            immatureByDuration.add(prevResult.score);

            // Start with this
            immatureByDuration.add(stepScore + prevResult.score);

            // Build from all previous
            Integer l = getLookBack(activity, i);
            // Without a lookback entry the list reaches back over the whole history; for idle the
            // lookback is 1, giving just two entries.
            if (l == null)
                l = i;

            immatureByDuration.ensureCapacity(l);

            ArrayList<Double> prevImmature = immatureScoresByObservation.get(i - 1);
            for (int j = 2; j <= l; j++) {
                double score = stepScore + prevImmature.get(j-1);
                immatureByDuration.add(score);
            }

            // score and alt feed only the printed line at the end of this method; neither is
            // stored in immatureByDuration.
            double score = stepScore + prevImmature.get(l-1);
            if(l == i) {
                // No gap
                alt = score;
            } else {
                Integer l2 = getLookBack(activity, i - 1);
                if (l2 == null)
                    l2 = i;
                int tailEnd = i - l;
                int tailStart = i-1-l2;

                double tail = tailStart>0? resultScore.get(tailStart-1).score : 0;
                for(int r = tailStart; r < tailEnd; r++)
                    tail += score(activity, r);

                alt = stepScore;
                alt += resultScore.get(tailEnd-1).score;
                alt += prevImmature.get(l2);// old tail - gap
                alt -= tail; // new tail - gap below
                
            }
            alt -= score;

        }

        immatureScoresByObservation.add(immatureByDuration);
        System.out.println(i+", "+activity+", "+immatureByDuration.size()+", alt="+alt);
    }

    private double getImmatureScore(int activity, int i, int j) {
        return immatureScoresByActivity.get(activity).get(i).get(j);
    }

    // Calculates for all activities. i is the timestamp for which this is done.
    private void calcMature(int i) {
        for (int activity = 0; activity <= noActivity; activity++) {
            calcMature(activity, i);
        }
    }

    private void calcMature(int activity, int i) {
        Integer d = getLookBack(activity, i);
        Result r;
        if (d == null) {
            // Before a long enough span exists, an activity's mature score is a zero-score
            // placeholder marked idle, which still takes part in calcResult.
            r = new Result(0.0, noActivity, 1);
        } else if (i == 0) {
            r = new Result(score(activity, i), activity, 1);
        } else {
            double stepScore = score(activity, i);

            Result ongoing = getMatureScore(activity, i - 1);
            // restart begins a fresh run of exactly d steps ending at i: entry d - 1 of step i - 1
            // holds resultScore[i - d] plus the d - 1 scores before i, so adding stepScore covers
            // d steps whose preceding step lies more than minDuration back.
            double restart = d > 1 ? getImmatureScore(activity, i - 1, d - 1) : resultScore.get(i - 1).score;

            // Extending the current run wins ties, and its duration grows by one.
            if (ongoing == null || ongoing.score < restart) {
                r = new Result(stepScore + restart, activity, d);
            } else {
                r = new Result(stepScore + ongoing.score, activity, ongoing.duration + 1);
            }
        }

        matureScore.get(activity).add(r);
    }

    private Result getMatureScore(int activity, int i) {
        return matureScore.get(activity).get(i);
    }

    private void calcResult(int i) {
        // Starts from a zero-score idle result and replaces it only on a strictly higher score, so
        // lower indices win ties and non-positive totals leave idle with score 0.
        Result best = new Result(0.0, noActivity, 1);
        for (int activity = 0; activity <= noActivity; activity++) {
            Result candidate = getMatureScore(activity, i);
            if (candidate != null && candidate.score > best.score) {
                best = candidate;
            }
        }

        resultScore.add(best);
    }

    private double getTime(int i, int duration) {
        if (i - duration < 0)
            return 0;
        return (timestamps.get(i) - timestamps.get(i - duration)) / 1000.0;
    }

    public Integer getLookBack(int activity, int i) {
        // Idle may end after a single step.
        if (activity == noActivity) {
            return 1;
        }
        return lookback.get(timestamps.get(i));
    }
}
