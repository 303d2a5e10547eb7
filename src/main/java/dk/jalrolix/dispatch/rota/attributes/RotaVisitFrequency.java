/*
 * Shows a rota visit's frequency together with its planned duration as one display string.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.time.LocaleTerms;
import dk.jalrolix.dispatch.time.VisitFrequency;
import dk.jalrolix.dispatch.time.VisitFrequencyUtil;

public class RotaVisitFrequency extends AbstractResourceAttribute<RotaVisit> {
    public static final String DEFAULT_ID = "frequency";

    public RotaVisitFrequency() {
        super(DEFAULT_ID);
    }

    @Override
    public Object getAttribute(RotaVisit sa) {
        VisitFrequency f = sa.getFrequency();
        int duration = sa.when().getDuration();
        // A zero count takes a simpler path: the localized frequency name, a comma, then the
        // duration, for example "<name>, 30" when the duration is 30. Any other count is formatted
        // by VisitFrequencyUtil.
        if (f.count() == 0) {
            return LocaleTerms.getVisitFrequencyName(sa.getFrequency()) + ", " + duration;
        }
        return VisitFrequencyUtil.getFrequencyString(f, duration);
    }
}
