/*
 * Function giving the When at which a timed resource is expected.
 */
package dk.jalrolix.dispatch.planning.impl;

import dk.jalrolix.dispatch.time.When;
import dk.jalrolix.dispatch.version.TimedResource;

import java.util.function.Function;

public interface ExpectedWhenProvider extends Function<TimedResource, When> {

}
