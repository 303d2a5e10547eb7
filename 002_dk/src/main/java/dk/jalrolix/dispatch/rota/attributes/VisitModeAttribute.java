/*
 * Shows a rota visit's visit mode as translated text. A child visit is first resolved to its
 * parent, so every visit in a family shows the parent's mode.
 */
package dk.jalrolix.dispatch.rota.attributes;

import dk.jalrolix.dispatch.calendar.ServiceVisitFamilyUtil;
import dk.jalrolix.dispatch.calendar.VisitMode;
import dk.jalrolix.dispatch.resource.AbstractPropertyAttribute;
import dk.jalrolix.dispatch.resource.ResourceBySourceProvider;
import dk.jalrolix.dispatch.rota.RotaVisit;
import dk.jalrolix.dispatch.rota.RotaVisitFamilyUtil;

public class VisitModeAttribute extends AbstractPropertyAttribute<RotaVisit> {

    /**
     * Helper built once from the rota provider. It finds the parent of a child visit.
     */
    private RotaVisitFamilyUtil rotaVisitFamilyUtil;

    public VisitModeAttribute(ResourceBySourceProvider<RotaVisit> rota) {
        super("visitMode", "visitMode");
        rotaVisitFamilyUtil = new RotaVisitFamilyUtil(rota);
    }

    @Override
    public Object getAttribute(RotaVisit v) {
        // A child visit takes its mode from its parent visit
        RotaVisit r;
        if (ServiceVisitFamilyUtil.isChild(v)) {
            r = rotaVisitFamilyUtil.getParent(v);
        } else {
            r = v;
        }
        // The mode enum's constant name is used as the translation key, for the resolved visit r
        // and not for v itself.
        return translate(VisitMode.getVisitMode(r).getMode().name());
    }

}
