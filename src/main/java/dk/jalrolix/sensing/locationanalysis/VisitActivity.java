/*
 * Tags for position measurements: the provider assigns Visit and Other, and Transport appears only
 * in its zero-weight fallback list.
 */
package dk.jalrolix.sensing.locationanalysis;

public enum VisitActivity {
    Transport, Visit, Other
}
