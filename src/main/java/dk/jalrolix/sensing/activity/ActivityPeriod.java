/*
 * Empty generic type bound to an enum, declaring no members.
 */
package dk.jalrolix.sensing.activity;

public class ActivityPeriod<E extends Enum<?>> {

}
