package dk.au.perpos.core.userauthentication.oidc;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeFactory;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.version.Version;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.UserSerializer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AUTO_PROVISION / CREATE_PENDING / REJECT onboarding. Consumes a
 * {@link ClaimMapper.MappedClaims} and yields either:
 *
 * <ul>
 *   <li>{@link Outcome.Authenticated} — a {@link User} is linked to
 *       {@code (iss, sub)} (either pre-existing, or just provisioned).</li>
 *   <li>{@link Outcome.Rejected} — no linked user and mode is REJECT.</li>
 * </ul>
 *
 * <p>Provision steps (AUTO_PROVISION + CREATE_PENDING share the body):
 * <ol>
 *   <li>Build employee properties from the captured attributes, ignoring
 *       any claim-supplied {@code roles}.</li>
 *   <li>For AUTO_PROVISION, record the configured default role-group IDs
 *       under {@code roles}; CREATE_PENDING records none.</li>
 *   <li>Generate a fresh employee UUID and store the employee.</li>
 *   <li>Create the User with a random password the user never sees.</li>
 *   <li>Store the idp link for {@code (iss, sub)}.</li>
 * </ol>
 */
public final class OnboardingPolicy {
    private static final Logger log = Logger.getLogger(OnboardingPolicy.class.getName());

    private final OidcProviderConfig cfg;
    private final EmployeeService employees;
    private final UserAuthenticationService userAuthenticationService;

    public OnboardingPolicy(OidcProviderConfig cfg,
                            EmployeeService employees,
                            UserAuthenticationService userAuthenticationService) {
        this.cfg = cfg;
        this.employees = employees;
        this.userAuthenticationService = userAuthenticationService;
    }

    public sealed interface Outcome {
        /** Login proceeds for {@code user}. */
        record Authenticated(User user) implements Outcome {}
        /** Login refused. */
        record Rejected(String code, String description) implements Outcome {}
    }

    /**
     * An existing link wins in every mode, so REJECT only blocks subjects that were never linked.
     */
    public Outcome apply(ClaimMapper.MappedClaims claims) {
        // Step 1 — already linked? (fast-path for all modes.)
        User existing = userAuthenticationService.findUserByIdpLink(claims.issuer(), claims.subject());
        if (existing != null) {
            log.log(Level.INFO, "OIDC linked-login providerId={0} userId={1}",
                    new Object[]{cfg.getProviderId(), existing.getId()});
            return new Outcome.Authenticated(existing);
        }

        // Step 2 — branch on mode.
        return switch (cfg.getOnboardingMode()) {
            case REJECT -> rejected(claims);
            // Only AUTO_PROVISION passes configured roles; CREATE_PENDING provisions with none.
            // The marker only labels the log line.
            case AUTO_PROVISION -> provision(claims, cfg.getOnboardingDefaultRoles(), "auto_provisioned");
            case CREATE_PENDING -> provision(claims, List.of(), "pending_provisioned");
        };
    }

    private Outcome.Rejected rejected(ClaimMapper.MappedClaims c) {
        log.log(Level.INFO,
                "OIDC rejected_unknown_subject providerId={0} iss={1} sub={2} capturedKeys={3}",
                new Object[]{cfg.getProviderId(), c.issuer(), c.subject(), c.capturedAttributes().keySet()});
        return new Outcome.Rejected(
                "not_linked_and_onboarding_rejected",
                "no User linked for (iss, sub) and onboarding mode is REJECT");
    }

    /**
     * Runs only for subjects with no existing link.
     */
    private Outcome.Authenticated provision(ClaimMapper.MappedClaims c,
                                             List<String> roleGroupIds,
                                             String marker) {
        // Employee properties — claim-mapped attributes except the
        // server-controlled 'roles'.
        Map<String,String> props = new LinkedHashMap<>();
        for (Map.Entry<String,String> e : c.capturedAttributes().entrySet()) {
            // The check is on the target attribute name from config. Any claim mapped to the
            // target roles is dropped, whatever that claim is called.
            if ("roles".equals(e.getKey())) {
                // Never let a claim value populate the employee's role list.
                log.warning("Ignoring claim-supplied 'roles' attribute — server controls role-groups via onboarding.defaultRoles config");
                continue;
            }
            props.put(e.getKey(), e.getValue());
        }
        // With no role-group IDs, as with CREATE_PENDING or an empty config, no roles property is
        // set at all. IDs are joined with commas, e.g. [a, b] gives "a,b".
        if (!roleGroupIds.isEmpty()) {
            // Server-configured role-group IDs, not claim-derived.
            props.put("roles", String.join(",", roleGroupIds));
        }

        // A fresh random id is made for each provisioning, and the same value keys the User and
        // the link.
        String employeeId = UUID.randomUUID().toString();
        // namePreferred is null when no name attribute was captured.
        Employee emp = EmployeeFactory.createEmployee(
                employeeId,
                /* namePreferred */ c.capturedAttributes().get("name"),
                /* titles */ Collections.emptyList(),
                props);

        // Order matters: employee first, then User, then link. Because the link is stored last,
        // findUserByIdpLink only returns subjects whose employee and User were both created.
        employees.setResource(emp,
                employees.getVersionModifierFactory().getVersionModifier(Version.Users.service));

        // Create the User with a random password. The user never sees it.
        userAuthenticationService.createUser(emp.getId(),
                UserSerializer.generateRandomString(64),
                emp.getId(),
                User.Role.USER);

        // Link.
        userAuthenticationService.storeIdpLink(emp.getId(), c.issuer(), c.subject());

        // Read back from the service so the Outcome carries the stored User, not the creation
        // arguments.
        User user = userAuthenticationService.getUser(emp.getId());

        log.log(Level.INFO,
                "OIDC {0} providerId={1} iss={2} sub={3} userId={4} employeeId={5} roleGroups={6} capturedKeys={7}",
                new Object[]{marker, cfg.getProviderId(), c.issuer(), c.subject(),
                        user.getId(), emp.getId(), roleGroupIds, c.capturedAttributes().keySet()});

        return new Outcome.Authenticated(user);
    }
}
