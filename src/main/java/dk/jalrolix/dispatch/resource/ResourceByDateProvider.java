/*
 * Adds date-range lookups to a by-source provider: resources can be fetched by source type, by one
 * source id, by a map of string ids to long values, or by date range alone, each between a start
 * and an end LocalDate.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public interface ResourceByDateProvider<R extends AbstractResource> extends ResourceBySourceProvider<R> {

    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, LocalDate date, LocalDate endDate);
    
    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, String sourceId, LocalDate date, LocalDate endDate);

    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, Map<String, Long> sourceAndVersionIds, LocalDate date, LocalDate endDate);
    
    public List<R> getResourcesByDate(LocalDate date, LocalDate endDate);
    
    /**
     * Each lookup also has an overload taking a ResourceBranchFilter, which chooses the branch and
     * query options.
     */
    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, LocalDate date, LocalDate endDate, ResourceBranchFilter filter);
    
    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, String sourceId, LocalDate date, LocalDate endDate, ResourceBranchFilter filter);

    public List<R> getResourcesBySource(Class<? extends AbstractResource> source, Map<String, Long> sourceAndVersionIds, LocalDate date, LocalDate endDate, ResourceBranchFilter filter);
    
    public List<R> getResourcesByDate(LocalDate date, LocalDate endDate, ResourceBranchFilter filter);
}
