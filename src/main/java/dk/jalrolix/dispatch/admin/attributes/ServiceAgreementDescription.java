/*
 * Renders the agreement description with status decorations. The raw value is the full
 * description, while the displayed value flattens line breaks. A prefix symbol marks an end state
 * or a replacement, and postfix symbols mark time-relation constraints and qualifications. The
 * background colour and tooltip reflect external error or warning messages.
 */
package dk.jalrolix.dispatch.admin.attributes;

import dk.jalrolix.dispatch.admin.ServiceAgreement;
import dk.jalrolix.dispatch.admin.ServiceAgreementOrderStatus;
import dk.jalrolix.dispatch.admin.ServiceAgreementReplacementUtil;
import dk.jalrolix.dispatch.admin.ServiceAgreementTimeRelationUtil;
import dk.jalrolix.dispatch.qualifications.QualificationUtil;
import dk.jalrolix.dispatch.resource.AbstractResourceAttribute;
import dk.jalrolix.dispatch.version.ExternalResource;

import java.awt.Color;
import java.time.LocalDate;

public class ServiceAgreementDescription extends AbstractResourceAttribute<ServiceAgreement> {
    public static final String DEFAULT_ID = "description";
    private ServiceAgreementTimeRelationUtil saUtil = new ServiceAgreementTimeRelationUtil();

    public ServiceAgreementDescription() {
        super(DEFAULT_ID);
    }

    public ServiceAgreementDescription(String id) {
        super(id);
    }

    @Override
    public Object getAttributeRaw(ServiceAgreement sa) {
        return sa.getDescription();
    }

    @Override
    public String getPrefix(ServiceAgreement sa) {
        // The checks run in order and the first match wins, so an agreement with an end date shows
        // "✗ " even if it is also a replacement or part of a batch.
        if (sa.getEndDate() != null)
            return "✗ ";

        if(ServiceAgreementOrderStatus.getEndingDate(sa) != null)
            return "! ";

        if (sa.getProperty("batchId") != null || ServiceAgreementReplacementUtil.isReplacement(sa))
            return "→ ";

        return null;
    }

    @Override
    public String getPostfix(ServiceAgreement sa) {
        String postfix = null;

        // The first marker found is preceded by a single space. Both present gives " ◔⚐", and
        // neither present returns null.
        if (!saUtil.getTimeRelationConstraints(sa).isEmpty())
            postfix = (postfix != null ? postfix : " ") + "◔";

        if (!QualificationUtil.getQualifications(sa).isEmpty())
            postfix = (postfix != null ? postfix : " ") + "⚐";

        return postfix;
    }

    @Override
    public Object getAttribute(ServiceAgreement sa) {
        // Each newline becomes " || ", so "Bath\nShopping" is shown as "Bath || Shopping".
        return sa.getDescription().replaceAll("\n", " || ");
    }

    @Override
    public Color getBackgroundColor(ServiceAgreement sa) {
        // Errors are checked before warnings, so an agreement with both is shown red.
        if (ExternalResource.hasErrorMessage(sa) ) {
            return Color.RED;
        }
        if (ExternalResource.hasWarningMessage(sa) ) {
            return Color.ORANGE;
        }
        // An agreement that started before today and has no batch id gets no colour. One starting
        // today or later, or any batch member, gets light green.
        if (sa.getStartDate().isBefore(LocalDate.now()) && sa.getProperty("batchId") == null) {
            return null;
        } else {
            return new Color(200, 255, 200);
        }
    }

    @Override
    public String getToolTipText(ServiceAgreement sa) {
        // Only warnings produce a custom tooltip; every other case, including errors, falls back
        // to the inherited tooltip.
        if (ExternalResource.hasWarningMessage(sa)) {
            return ExternalResource.getWarningMessage(sa);
        }
        return super.getToolTipText(sa);
    }
}
