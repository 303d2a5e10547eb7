package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

/**
 * Common type for the filters used when retrieving resources.
 * 
 */
public interface ResourceFilter {

  /**
   * Nested types of an interface are implicitly public and static, so these filters need no
   * enclosing instance.
   */
  abstract static class ResourceResultSetFilter implements ResourceFilter {

    /**
     * @param resultSet the tested value
     * @return whether the SQL table entry matches the filter criteria
     */
    @SuppressWarnings("PMD.ShortMethodName")
    public abstract boolean accept(ResultSet resultSet);

  }

  /**
   * Only actual is mutable; it stays null until setActual is called.
   */
  public class DateResourceFilter implements ResourceFilter {

    private final Date date;
    private Date actual = null;

    public DateResourceFilter(Date date) {
      this.date = date;
    }

    public Date getDate() {
      return date;
    }

    public Date getActual() {
      return actual;
    }

    public void setActual(Date actual) {
      this.actual = actual;
    }
  }

  public class LimitResourceFilter implements ResourceFilter {

    private final int limit;

    /**
     * The limit is stored as given; zero or negative values are not rejected.
     */
    public LimitResourceFilter(int limit) {
      this.limit = limit;
    }

    public int getLimit() {
      return limit;
    }
  }

  public class PropertyResourceFilter implements ResourceFilter {

    private final String property;

    public PropertyResourceFilter(String property) {
      this.property = property;
    }

    public String getProperty() {
      return property;
    }
  }

  /**
   * Implementations must support both forms, a JSON object and a resource instance.
   */
  abstract static class JsonObjectFilter implements ResourceFilter {

    /**
     * @param resource property container
     * @return whether the JSON object matches the filter
     * @see dk.jalrolix.dispatch.resource.ResourceFilter.ResourceResultSetFilter#accept(java.sql.ResultSet) for
     *      filter evaluation based on table entries.
     */
    @SuppressWarnings("PMD.ShortMethodName")
    public abstract boolean accept(JSONObject resource);

    @SuppressWarnings("PMD.ShortMethodName")
    public abstract boolean accept(AbstractResource resource);

  }

  /**
   * The groups set is kept by reference, not copied, and may be null.
   */
  class ResourceGroupFilter implements ResourceFilter {

    private final Set<String> groups;
    private boolean shouldFilter;
    private boolean acceptEmptyResourceGroups;

    /**
     * @param groups                    the resource groups to retrieve.
     * @param shouldFilter              whether the groups should be filtered.
     * @param acceptEmptyResourceGroups whether resources without any groups should be returned/accepted.
     */
    public ResourceGroupFilter(Set<String> groups, boolean shouldFilter, boolean acceptEmptyResourceGroups) {
      this.groups = groups;
      this.shouldFilter = shouldFilter;
      this.acceptEmptyResourceGroups = acceptEmptyResourceGroups;
    }

    public Set<String> getGroups() {
      return groups;
    }

    public boolean shouldFilter() {
      return shouldFilter;
    }

    public boolean acceptEmptyResourceGroups() {
      return acceptEmptyResourceGroups;
    }
  }

  /**
   * A null ids set means no filtering. An empty set filters out every resource. The set is kept
   * by reference, not copied.
   */
  class ResourceIdFilter implements ResourceFilter {

    private final Set<String> ids;

    /**
     * @param ids the ids of the resources to retrieve, or null for no filtering.
     */
    public ResourceIdFilter(Set<String> ids) {
      this.ids = ids;
    }

    public Set<String> getIds() {
      return ids;
    }

    public boolean shouldFilter() {
      return ids != null;
    }
  }

}
