/*
 * Authenticates a user from an OpenID Connect JWT by first letting the authentication server
 * accept the token at its userinfo endpoint, then reading the token's payload locally to find a
 * matching employee. Subclasses decide which payload field is the external id and how to fetch the
 * provider's descriptive information. getInfo fetches that information only while nothing
 * non-empty has been cached. Every failure path returns an unsuccessful result instead of
 * throwing.
 */
package dk.au.perpos.core.userauthentication.openidconnect;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import dk.jalrolix.dispatch.employee.Employee;
import dk.jalrolix.dispatch.employee.EmployeeService;
import dk.jalrolix.dispatch.role.RoleService;
import dk.jalrolix.dispatch.role.RoleUtil;
import dk.jalrolix.dispatch.version.ExternalResource;
import dk.au.perpos.core.userauthentication.UserAuthenticationProvider;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.webservice.client.Client;
import dk.au.perpos.core.webservice.client.ClientException;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication provider based on Open ID Connect
 */
public abstract class OpenIdConnectAuthenticationProvider implements UserAuthenticationProvider {

    /**
     * Package-private and per instance, but named after the base class, so subclasses log under
     * this class's name.
     */
    Logger log = LoggerFactory.getLogger(OpenIdConnectAuthenticationProvider.class);
    private final EmployeeService employeeService;
    private final RoleService roleService;
    /**
     * Used as a base with "/auth/userinfo" appended directly, so a value ending in a slash
     * produces a double slash in the request path.
     */
    protected final String url;
    private final int priority;
    private final List<String> validProfiles;
    /**
     * Not final; getInfo fills this lazily and reuses it afterwards.
     */
    private String externalInformation;

    /**
     * Creates a new instance of the provider
     *
     * @param employeeService   Service to retrieve user information
     * @param roleService       Service to retrieve profile information
     * @param url               The url of the authentication server
     * @param priority          The priority of the provider
     * @param validProfiles     List of valid profiles for validating users
     */
    public OpenIdConnectAuthenticationProvider(final EmployeeService employeeService,
                                               final RoleService roleService,
                                               final String url,
                                               final int priority,
                                               final List<String> validProfiles) {
        this.employeeService = employeeService;
        this.roleService = roleService;
        this.url = url;
        this.priority = priority;
        this.validProfiles = validProfiles;
    }



    /**
     * Authenticates a user based on an jwt token and retrieves associated information about the user
     *
     * @param userId   User id of the authenticating user (not used)
     * @param password JWT token issued for the user
     * @return Authentication result
     */
    @Override
    public AuthenticationResult authenticate(final String userId, final String password) {
        Map<String, String> props = new HashMap<>();
        props.put("Authorization", "Bearer " + password);

        try {
            // The response body is discarded; only whether the call throws a ClientException
            // decides if authentication continues.
            Client.get(this.url + "/auth/userinfo", props);
            try {
                // the token was accepted by the server; read the user information from its payload
                DecodedJWT jwt = JWT.decode(password);
                // JWT.decode only parses and does not check the signature, so validity rests on
                // the server call above; the payload segment is base64url and is turned into text
                // with the platform default charset.
                String payloadJson = new String(Base64.getUrlDecoder().decode(jwt.getPayload()));
                JSONObject payload = new JSONObject(payloadJson);
                String externalId = this.extractExternalIdFromPayload(payload);
                if (externalId != null && !externalId.isEmpty()) {
                    List<Employee> list = this.employeeService.getResourcesBySource(ExternalResource.class, externalId);
                    // A null list, no match or more than one match all fail, and a single match
                    // must also pass the profile check against validProfiles before its employee
                    // id is returned.
                    if (list != null && list.size() == 1 && RoleUtil.hasValidProfiles(this.roleService, list.get(0), this.validProfiles))
                        return new AuthenticationResult(true, list.get(0).getId());
                    else
                        return new AuthenticationResult(false);
                } else
                    return new AuthenticationResult(false);
            } catch (JWTVerificationException exception) {
                // JWT.decode signals a malformed token with JWTDecodeException, a subclass of this
                // exception, so unparseable tokens end here.
                log.warn("Supplied JWT token is not valid", exception);
                return new AuthenticationResult(false);
            }
        } catch (ClientException e) {
            // A code below 500, such as 401, means the server rejected the token, while 500 or
            // above is a server fault; both return failure and only the log level differs.
            if (e.getResponseCode() < 500) {
                log.warn("User not authenticated", e);
                return new AuthenticationResult(false);
            } else {
                log.error("Could not authenticate user token - FHIR server error", e);
                return new AuthenticationResult(false);
            }
        } catch (JSONException e) {
            // Raised by malformed payload JSON, or by the subclass's extraction when the expected
            // field is missing or has the wrong type.
            e.printStackTrace();
            return new AuthenticationResult(false);
        }
    }

    /**
     * Function for extracting a property from the user information used as the external id
     *
     * @param payload Payload from the information embedded in the jwt token
     * @return The value of external id to use for lookup of user
     */
    protected abstract String extractExternalIdFromPayload(JSONObject payload);


    /**
     * Priority of this provider
     *
     * @return The provider priority
     */
    @Override
    public int getPriority() {
        return this.priority;
    }


    /**
     * Get information about the provider
     * @return information about the class
     */
    @Override
    public UserAuthenticationProviderInfo getInfo() {
        // Because an empty result is stored as "", a provider whose fetch returns nothing is asked
        // again on every call.
        if (this.externalInformation == null || this.externalInformation.isEmpty()) {
            this.externalInformation = this.fetchExternalInformation().orElse("");
        }
        return new UserAuthenticationProviderInfo(true, this.externalInformation);
    }

    /**
     * Fetches external information about the provider and returns it as a string
     * @return The string data
     */
    protected abstract Optional<String> fetchExternalInformation();
}
