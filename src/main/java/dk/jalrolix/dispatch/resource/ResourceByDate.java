/*
 * A resource that can be found by source and also carries a calendar date.
 */
package dk.jalrolix.dispatch.resource;

import dk.jalrolix.dispatch.version.AbstractResource;

import java.time.LocalDate;

public interface ResourceByDate extends AbstractResource, ResourceBySource {
    public LocalDate getDate();
}
