/*
 * Schedules itself once a minute on its own single thread, starting immediately. Each run asks
 * every report to write itself to the client log, then logs one line of JVM heap figures under
 * this class name plus ".jvm".
 */
package dk.jalrolix.dispatch.smartboard;

import com.google.common.base.Preconditions;

import dk.jalrolix.dispatch.gui.utils.ClientLogService;
import dk.jalrolix.dispatch.smartboard.webclient.generic.StatisticsReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Periodically writes the statistics reports and JVM memory statistics to the
 * client log.
 */
public class StatisticsReporter implements Runnable {
    private static final Logger log = Logger.getLogger(StatisticsReport.class.getName());

    private final Collection<StatisticsReport> reports;
    private final ClientLogService clientLog;
    private final ScheduledExecutorService executorService;

    public StatisticsReporter(ClientLogService clientLogService, List<StatisticsReport> stats) {
        Preconditions.checkNotNull(clientLogService);
        Preconditions.checkNotNull(stats);
        this.clientLog = clientLogService;
        // The list is copied at construction, so later changes to the caller's list do not change
        // which reports run.
        this.reports = new ArrayList<>(stats);
        this.executorService = Executors.newScheduledThreadPool(1);
    }

    public void start() {
        log.info("Starting statistics reporter");
        // At a fixed rate, runs are timed from their start times, not from the end of the previous
        // run.
        executorService.scheduleAtFixedRate(this, 0, 1, TimeUnit.MINUTES);
    }

    @Override
    public void run() {
        for (StatisticsReport report : this.reports) {
            // The reports log them self - but it's nice to have the option of
            // reading the statistics locally.
            log.finest(report.write(clientLog));
        }
        
        clientLog.info(StatisticsReporter.class.getName() + ".jvm", getJVMstats());
    }
    
    private String getJVMstats() {
        // All three values are bytes from the current Runtime; freeMem is the unused part of
        // totalMem, which may grow toward maxMem.
        return String.format("totalMem=%d maxMem=%d freeMem=%d", Runtime.getRuntime().totalMemory(), Runtime.getRuntime().maxMemory(), Runtime.getRuntime().freeMemory());
    }
    
}
