/*
 * Binds the generic time relation utility to service agreements, adding no members.
 */
package dk.jalrolix.dispatch.admin;

import dk.jalrolix.dispatch.time.relation.TimeRelationUtil;

public class ServiceAgreementTimeRelationUtil extends TimeRelationUtil<ServiceAgreement> {
}
