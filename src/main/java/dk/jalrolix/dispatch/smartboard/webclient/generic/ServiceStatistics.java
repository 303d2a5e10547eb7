/*
 * Counts fetch, update, property, history and cache events for one resource type and renders them
 * as a single-line key=value report. Callers invoke the event methods as work happens. write
 * builds the report and logs it under a logger name ending in the type id, but only when the text
 * differs from the last one logged, so periodic writes during idle periods add no log lines.
 */
package dk.jalrolix.dispatch.smartboard.webclient.generic;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.gui.utils.ClientLogService;

public class ServiceStatistics implements StatisticsReport {

    private final String typeId;
    private long resourceCount;
    private long updates;
    private long bundles;
    private long propertyUpdates;
    private long historyElements;

    private long cachedResources;
    private long cachedBySource;
    private long cacheBySourceClearedCounter;
    private long cacheClearedCounter;
    /**
     * Last report text sent to the log, kept only so write can skip unchanged reports.
     */
    private String lastWritten = "";

    public ServiceStatistics(String typeId) {
        Preconditions.checkNotNull(typeId);
        this.typeId = typeId;
    }

    @Override
    public String getReport() {
        return String.format(
                "typeId=%s "
                        + "resourcesFetched=%d "
                        + "resourcesUpdated=%d "
                        + "resourceBundlesFetched=%d "
                        + "propertiesUpdated=%d "
                        + "historyElementsFetched=%d "
                        + "cachedResources=%d "
                        + "cachedBySource=%d "
                        + "cacheClearedCount=%s "
                        + "cacheBySourceClearedCount=%s",
                typeId,
                resourceCount,
                updates,
                bundles,
                propertyUpdates,
                historyElements,
                cachedResources,
                cachedBySource,
                cacheClearedCounter,
                cacheBySourceClearedCounter);
    }

    @Override
    public String write(ClientLogService clientLog) {
        String statistics = getReport();
        // Two writes with no event between them log once, yet both return the report.
        if (!statistics.equals(lastWritten)) {
            clientLog.info(
                    ServiceStatistics.class.getName() + "." + typeId,
                    statistics);
            lastWritten = statistics;
        }
        return statistics;
    }

    public void resourceFetched() {
        resourceCount++;
    }

    public void resourceUpdated() {
        updates++;
    }

    /**
     * A batch of 3 adds one bundle and three resources; a batch of zero or less changes nothing.
     */
    public void resourcesFetched(int size) {
        if (size > 0) {
            bundles++;
            resourceCount += size;
        }
    }

    public void propertyUpdated() {
        propertyUpdates++;
    }

    public void historyFetched(int size) {
        if (size > 0) {
            historyElements += size;
        }
    }

    /**
     * The cached counters are current levels, not totals: caching raises them, eviction lowers
     * them, and a clear resets them to zero.
     */
    public void resourceCachedBySource() {
        cachedBySource++;
    }

    public void resourceEvictedFromCacheBySource() {
        cachedBySource--;
    }

    /**
     * The level is reset while a separate counter records how many clears happened.
     */
    public void cacheBySourceCleared() {
        cachedBySource = 0;
        cacheBySourceClearedCounter++;
    }

    public void resourceCached() {
        cachedResources++;
    }

    public void cacheCleared() {
        cachedResources = 0;
        cacheClearedCounter++;
    }

    public long getCacheClearedCounter() {
        return cacheClearedCounter;
    }

    public void resourceEvictedFromCache() {
        cachedResources--;
    }
}
