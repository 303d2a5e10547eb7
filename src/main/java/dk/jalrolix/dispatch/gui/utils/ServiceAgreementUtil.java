/*
 * Helpers for service agreements in the GUI: one labels a visit by its agreement's support
 * relations, the other writes an agreement's active state through the service layer.
 */
package dk.jalrolix.dispatch.gui.utils;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceRelation;
import dk.jalrolix.dispatch.admin.ServiceRelationType;
import dk.jalrolix.dispatch.calendar.ServiceVisit;
import dk.jalrolix.dispatch.gui.language.GuiConstants;
import dk.jalrolix.dispatch.version.ActiveResourceUtil;
import dk.jalrolix.dispatch.version.VersionModifier;

import java.util.List;

public class ServiceAgreementUtil {

    /**
     * Scans every property of every relation and keeps the last match, so when both kinds occur
     * the one found later decides the label. The result starts with a space, ready to append to
     * other text, and is empty when the visit has no agreement or no matching property.
     */
    public static String getDescriptiveStringForTwinVisits(ServiceVisit v) {
        String relationString = "";
        if (v.getServiceAgreementId() != null) {
            List<ServiceRelation> relations = v.getServiceAgreement().getRelations();
            for (ServiceRelation sr : relations) {
                for (ServiceRelationType property : sr.getProperties()) {
                    if (property == ServiceRelationType.RequiresSupportFrom) {
                        relationString = String.format(" [%s]", GuiConstants.requiresSupportFrom());
                    } else if (property == ServiceRelationType.Supporting) {
                        relationString = String.format(" [%s]", GuiConstants.supports());
                    }
                }
            }
        }
        return relationString;
    }

    /**
     * The version modifier comes from the agreement's own version, and the active flag is turned
     * into the stored "state" value by ActiveResourceUtil.
     */
    public static void setActiveState(ServiceManager serviceManager, ServiceAgreement sa, boolean setActive) {
        final VersionModifier versionModifier = serviceManager.getVersionModifier(sa.getVersion());
        serviceManager.getServiceAgreementService().setResourceProperty(sa.getId(), "state", ActiveResourceUtil.getActivePropertyValue(setActive), versionModifier);
    }

}
