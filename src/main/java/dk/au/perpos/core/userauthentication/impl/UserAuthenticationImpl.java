/*
 * Serves user accounts, logins and credentials on top of a user storage chosen at activation, and
 * also acts as the local user/password authentication provider. activate opens the user database,
 * then builds the JWT configuration, blacklist cache, issuer and validator, and finally ensures
 * the admin account; most other methods rely on storage, which stays unset until then. Logins pass
 * through getAuthenticatedUser, which tries the local check and then the highest-priority
 * registered provider. loginUserFromUser turns the resulting user into either a signed JWT or a
 * random service key stored in the database. Password changes, deactivations and logouts feed the
 * blacklist cache and storage so that previously issued JWTs stop validating.
 */
package dk.au.perpos.core.userauthentication.impl;

import dk.jalrolix.core.database.DBType;
import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.core.console.CommandInterpreter;
import dk.jalrolix.dispatch.core.console.CommandProvider;
import dk.jalrolix.dispatch.core.loader.ServerModule;
import dk.jalrolix.dispatch.database.sql.SQLDatabaseFactory;
import dk.jalrolix.dispatch.property.PropertyService;
import dk.jalrolix.dispatch.util.PropertyUtils;
import dk.jalrolix.mailer.Mailer;
import dk.au.perpos.core.database.DatabaseService;
import dk.au.perpos.core.userauthentication.AuthenticationToken;
import dk.au.perpos.core.userauthentication.Pair;
import dk.au.perpos.core.userauthentication.User;
import dk.au.perpos.core.userauthentication.UserAuthenticationProvider;
import dk.au.perpos.core.userauthentication.UserAuthenticationProviderInfo;
import dk.au.perpos.core.userauthentication.UserAuthenticationService;
import dk.au.perpos.core.userauthentication.UserSerializer;
import dk.au.perpos.core.userauthentication.oidc.ClaimMapper;
import dk.au.perpos.core.userauthentication.oidc.GenericOidcAuthenticationProvider;
import dk.au.perpos.core.userauthentication.oidc.IdpLinkKey;
import dk.au.perpos.core.userauthentication.oidc.JwksValidator;
import dk.au.perpos.core.userauthentication.storage.UserDatabase;
import dk.au.perpos.core.userauthentication.storage.UserStorageInterface;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class is its own fallback provider: the provider list starts as just this instance, and with
 * priority 1 it stays behind any registered provider with a higher priority.
 */
public class UserAuthenticationImpl implements UserAuthenticationService, CommandProvider, UserAuthenticationProvider, ServerModule {

	private final Logger log = Logger.getLogger(UserAuthenticationImpl.class.getName());

	private DatabaseService databaseService;
	private PropertyService propertyService;
	private UserStorageInterface storage;

	/**
	 * Changes build a new list and assign it, so a loop already iterating the old list is not
	 * disturbed by an add or remove.
	 */
	private List<UserAuthenticationProvider> userAuthenticationProviders = Collections.singletonList(this);

	// JWT auth collaborators.
	private dk.au.perpos.core.userauthentication.jwt.JwtConfig jwtConfig;
	private dk.au.perpos.core.userauthentication.jwt.JwtValidator jwtValidator;
	private dk.au.perpos.core.userauthentication.jwt.JwtIssuer jwtIssuer;
	private dk.au.perpos.core.userauthentication.jwt.BlacklistCache blacklistCache;

	private Mailer mailer;


	/**
	 * Allow overriding the JWT collaborators that activate() wires up.
	 */
	public void setJwtValidator(dk.au.perpos.core.userauthentication.jwt.JwtValidator validator) { this.jwtValidator = validator; }
	public void setJwtConfig(dk.au.perpos.core.userauthentication.jwt.JwtConfig config) { this.jwtConfig = config; }
	public void setJwtIssuer(dk.au.perpos.core.userauthentication.jwt.JwtIssuer issuer) { this.jwtIssuer = issuer; }
	public void setBlacklistCache(dk.au.perpos.core.userauthentication.jwt.BlacklistCache cache) { this.blacklistCache = cache; }

	@Override
	public void activate() {
		PropertyUtils propertyUtils = propertyService.getEnvironmentPropertyUtils();

		// Defaults to true when the property is absent.
		boolean persistLastUserAccess = propertyUtils.getBoolean("dk.au.perpos.core.webservice.persistuseraccess", true);

		// The SQLite file is used only when that property is true; otherwise the connection named
		// Users is requested from the factory.
		Database conn = propertyUtils.getBoolean("dk.jalrolix.dispatch.userdatabase.legacysqlite", false) ?
				SQLDatabaseFactory.getConnection(DBType.SQLITE, "UserDatabasev1.db", propertyService) :
						SQLDatabaseFactory.getConnection("Users", propertyService);
				// Without a connection nothing else is set up: storage and the JWT collaborators
				// keep whatever values they had before.
				if (conn != null) {
					UserDatabase database = new UserDatabase(conn, persistLastUserAccess);
					storage = database;
					databaseService.activate(database, conn);

					// Wire JWT auth path. Build JwtConfig from tenant properties, then stand up
					// the blacklist cache and the JwtIssuer + JwtValidator that consume it.
					jwtConfig = dk.au.perpos.core.userauthentication.jwt.JwtConfig.fromProperties(propertyUtils);
					// The cache receives the storage and the configured refresh interval in
					// seconds; the validator consults it through blacklistCache::get.
					blacklistCache = new dk.au.perpos.core.userauthentication.jwt.BlacklistCache(
						storage, java.time.Duration.ofSeconds(jwtConfig.getBlacklistRefreshSeconds()));
					java.time.Clock systemClock = java.time.Clock.systemUTC();
					// Issuer and validator share one UTC clock, so issue times and expiry checks
					// use the same time source.
					jwtIssuer = new dk.au.perpos.core.userauthentication.jwt.JwtIssuer(jwtConfig, systemClock);
					jwtValidator = new dk.au.perpos.core.userauthentication.jwt.JwtValidator(
						jwtConfig, systemClock, blacklistCache::get);
					log.log(Level.INFO, "JWT auth wired: jwtEnabled=" + jwtConfig.isJwtEnabled()
						+ " legacyEnabled=" + jwtConfig.isLegacySessionEnabled()
						+ " lifetimeHours=" + jwtConfig.getLifetimeHours()
						+ " blacklistRefreshSeconds=" + jwtConfig.getBlacklistRefreshSeconds());

					// Runs on every activation, so the admin account is recreated or overwritten
					// from the properties each time.
					createAdminUser();
				} else {
					log.severe("No connection defined for user database");
				}
	}

	@Override
	public void deactivate() {
		// Null when activate found no database connection and no cache was set, in which case
		// deactivate does nothing.
		if (blacklistCache != null) {
			blacklistCache.close();
		}
	}

	@Override
	public String getTenantId() {
		return propertyService.getTenantId();
	}

	public void createAdminUser() {
		String username = propertyService.getEnvironmentPropertyUtils().getStringSecret("dk.au.perpos.core.userauthentication.admin.username", "admin");
		String password = propertyService.getEnvironmentPropertyUtils().getStringSecret("dk.au.perpos.core.userauthentication.admin.password", "admin");
		String externalSystemId = "System administrator";

		// An existing admin is replaced with a new ACTIVE ADMIN record holding the configured
		// password and a fresh timestamp; otherwise the account is created.
		if (storage.getUser(username) != null) {
			User admin = new DefaultUser(username, password, externalSystemId, User.State.ACTIVE, Long.valueOf(new Date().getTime()), User.Role.ADMIN);
			storage.updateUser(admin);
		} else {
			storage.createUser(username, password, externalSystemId, User.Role.ADMIN);
		}
	}

	protected void bindDatabaseConnection(DatabaseService dbConn) {
		this.databaseService = dbConn;
	}

	protected void bindPropertyService(PropertyService propertyService) {
		this.propertyService = propertyService;
	}

	protected void bindMailer(Mailer mailer) {
		this.mailer = mailer;
	}

	@Override
	public void addUserAuthenticationProvider(UserAuthenticationProvider userAuthenticationProvider) {
		synchronized (this) {
			// Refuse to register a delegated provider when another delegated
			// (canDelegateLogin=true) provider is already installed for this tenant.
			if (isDelegatedSafely(userAuthenticationProvider)) {
				boolean alreadyHaveDelegated = userAuthenticationProviders.stream()
						.filter(p -> p != this)
						.anyMatch(this::isDelegatedSafely);
				if (alreadyHaveDelegated) {
					String refusedId = safeProviderId(userAuthenticationProvider);
					log.log(Level.SEVERE, "Refusing to register a second delegated authentication provider for this tenant. "
							+ "Phase 2a-revised allows at most one delegated provider per tenant. Refused providerId={0}",
							refusedId == null ? "<unknown>" : refusedId);
					return;
				}
			}

			List<UserAuthenticationProvider> newProviderList = new LinkedList<>(userAuthenticationProviders);
			// Inserting at the front before a stable sort puts a new provider ahead of existing
			// ones with the same priority. For example, with [local(1)], adding P(5) gives [P,
			// local]. Adding Q(5) then gives [Q, P, local], and Q becomes the provider
			// getAuthenticatedUser asks.
			newProviderList.add(0, userAuthenticationProvider);
			newProviderList.sort(Comparator.comparingInt(UserAuthenticationProvider::getPriority).reversed());

			this.userAuthenticationProviders = newProviderList;
		}
	}

	private boolean isDelegatedSafely(UserAuthenticationProvider p) {
		try {
			UserAuthenticationProviderInfo info = p.getInfo();
			// Any runtime exception from getInfo counts as not delegated, so a faulty provider
			// cannot block registration of others.
			return info != null && info.canDelegateLogin();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private String safeProviderId(UserAuthenticationProvider p) {
		try {
			UserAuthenticationProviderInfo info = p.getInfo();
			// Null both when the provider reports no info and when getInfo throws; the caller then
			// logs a placeholder.
			return info == null ? null : info.getProviderId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public UserAuthenticationProvider getProviderById(String providerId) {
		// Only registered providers are searched; this instance is skipped, so the local provider
		// cannot be looked up by id.
		if (providerId == null || providerId.isEmpty()) {
			return null;
		}
		for (UserAuthenticationProvider p : userAuthenticationProviders) {
			if (p == this) continue;
			UserAuthenticationProviderInfo info = p.getInfo();
			if (info != null && providerId.equals(info.getProviderId())) {
				return p;
			}
		}
		return null;
	}

	protected void removeUserAuthenticationProvider(UserAuthenticationProvider userAuthenticationProvider) {
		synchronized (this) {
			List<UserAuthenticationProvider> newProviderList = new LinkedList<>(userAuthenticationProviders);

			// Removes by equals and only the first match; an unregistered provider leaves the list
			// unchanged.
			newProviderList.remove(userAuthenticationProvider);

			this.userAuthenticationProviders = newProviderList;
		}
	}

	@Override
	public void createUser(String userId, String password, String externalSystemId, User.Role role) {
		storage.createUser(userId, password, externalSystemId, role);
	}

	@Override
	public void updateUser(User user) {
		// Snapshot the pre-update state so we can tell whether a user cutoff must be
		// written: a password change or a state transition ACTIVE -> INACTIVE.
		User prior = storage.getUser(user.getId());
		boolean stateGoesInactive = prior != null
			&& prior.getState() == User.State.ACTIVE
			&& user.getState() == User.State.INACTIVE;
		// Any non-empty password counts as a change, even one equal to the old password;
		// _roleupdate sets an empty password so a role change writes no cutoff.
		boolean passwordChanged = user.getPassword() != null && !user.getPassword().isEmpty();

		storage.updateUser(user);

		if (stateGoesInactive || passwordChanged) {
			recordUserCutoff(user.getId());
		}
	}

	/**
	 * Writes a user-cutoff timestamp to the in-memory blacklist cache and to storage,
	 * so JWTs previously issued for this user are no longer accepted.
	 */
	private void recordUserCutoff(String userId) {
		long now = new Date().getTime();
		// The cache is absent until activate has wired it; the storage write happens regardless.
		if (blacklistCache != null) {
			blacklistCache.addUserCutoff(userId, now);
		}
		// Persist the cutoff in storage.
		storage.writeUserCutoff(userId, now);
	}

	@Override
	public void deleteUser(String userId) {
		storage.deleteUser(userId);
	}

	@Override
	public List<User> getUsers() {
		return storage.getUsers();
	}

	@Override
	public User getUser(String id) {
		return storage.getUser(id);
	}

	@Override
	public User getUserFromExternalSystemId(String id) {
		return storage.getUserFromExternalSystemId(id);
	}

	@Override
	public void updateLastActivity(String userId, String serviceKey) {
		storage.updateLastActivity(userId, serviceKey);
	}

	@Override
	public AuthenticationToken getAuthenticationToken(String credential) {
		if (credential == null || credential.isEmpty()) {
			return null;
		}
		// Reserved-prefix namespaces. Callers must not be able to pass an arbitrary
		// `oidc:` / `jwt:` string into the storage-side lookup; these keys are used
		// internally for the IdP-link index.
		if (credential.startsWith("oidc:") || credential.startsWith("jwt:")) {
			return null;
		}

		// JWT path: when jwtEnabled is on AND this credential looks like a JWT, validate
		// it via JwtValidator instead of doing a DB lookup. Other shapes fall through to
		// the legacy path so a tenant can run with both modes simultaneously.
		if (jwtConfig != null && jwtConfig.isJwtEnabled()
			&& dk.au.perpos.core.userauthentication.jwt.JwtValidator.looksLikeJwt(credential)) {
			// An empty result from the validator becomes null; while JWT is enabled, a JWT-shaped
			// credential never reaches the storage lookup.
			return jwtValidator.validate(credential).orElse(null);
		}

		// Legacy DB-backed random-string path. Skipped entirely when legacySessionEnabled
		// is off, so a non-JWT string under a JWT-only tenant is rejected.
		if (jwtConfig != null && !jwtConfig.isLegacySessionEnabled()) {
			return null;
		}

		// When no configuration was built, jwtConfig is null and every non-empty, non-reserved
		// credential goes to storage.
		return storage.getAuthenticationToken(credential);
	}

	@Override
	public Pair<User, String> loginUser(String userId, String password) {
		User user = getAuthenticatedUser(userId, password);
		if (user == null) {
			log.log(Level.WARNING, "Invalid login used: " + userId);
			return null;
		}
		return loginUserFromUser(user);
	}

	@Override
	public Pair<User, String> loginUserFromUser(User user) {
		if (user == null) {
			return null;
		}
		// Clears password and salt on the caller's User object itself before it is returned with
		// the credential.
		user.setPassword("");
		user.setSalt("");

		String credential;
		// The JWT branch needs the config, the enabled flag and the issuer all present. Otherwise
		// a 64-character random string is stored as a service key, so a tenant issues JWTs only
		// after activate has wired the issuer.
		if (jwtConfig != null && jwtConfig.isJwtEnabled() && jwtIssuer != null) {
			dk.au.perpos.core.userauthentication.jwt.JwtIssuer.IssuedJwt issued =
				jwtIssuer.issue(user.getId(), User.State.ACTIVE, Collections.emptyList());
			credential = issued.token();
			log.log(Level.INFO, "Successful login (JWT) userid=" + user.getId()
				+ " jti=" + issued.jti());
		} else {
			credential = UserSerializer.generateRandomString(64);
			storage.storeServiceKey(credential, user.getId(), User.State.ACTIVE, new Date().getTime());
			log.log(Level.INFO, "Successful login (legacy) userid=" + user.getId());
		}
		return new Pair<>(user, credential);
	}

	@Override
	public Pair<User, String> exchangeOidcToken(String providerId, String idToken) {
		// Client-side proxy operation; the server-side flow uses the providers
		// followed by loginUserFromUser(user).
		throw new UnsupportedOperationException(
			"exchangeOidcToken is a client-side proxy operation; server-side flows use "
			+ "providers + loginUserFromUser directly");
	}

	@Override
	public UserAuthenticationService.LinkOutcome linkUserToIdp(String providerId, String idToken) {
		// Client-side proxy operation. Server-side equivalent is the
		// 3-arg linkUserToIdp(User, providerId, idToken).
		throw new UnsupportedOperationException(
			"linkUserToIdp(providerId, idToken) is a client-side proxy operation; "
			+ "server-side callers use linkUserToIdp(User, providerId, idToken) directly");
	}

	@Override
	public boolean selectRgroups(Set<String> rgroups) {
		// Client-side proxy operation. The server-side endpoint calls
		// reissueJwtWithRgroups, not this method.
		throw new UnsupportedOperationException(
			"selectRgroups is a client-side proxy operation; the server-side endpoint "
			+ "calls reissueJwtWithRgroups directly");
	}

	@Override
	public Pair<User, String> reissueJwtWithRgroups(User user, List<String> rgroups) {
		if (user == null) {
			return null;
		}
		// Without JWT issuing there is nothing to reissue, so callers get null rather than a
		// legacy key.
		if (jwtConfig == null || !jwtConfig.isJwtEnabled() || jwtIssuer == null) {
			return null;
		}
		// JWT-only path. Legacy-session credentials (opaque, DB-backed) cannot carry an
		// rgroups claim, so null is returned when JWT issuing is unavailable.
		user.setPassword("");
		user.setSalt("");
		// Defensive copy so the issued token's claim list is independent of any mutable
		// caller-held list.
		java.util.List<String> selection = (rgroups == null) ? java.util.Collections.emptyList()
			: java.util.List.copyOf(rgroups);
		dk.au.perpos.core.userauthentication.jwt.JwtIssuer.IssuedJwt issued =
			jwtIssuer.issue(user.getId(), User.State.ACTIVE, selection);
		return new Pair<>(user, issued.token());
	}

	@Override
	public String refreshJwt(AuthenticationToken token) {
		// Gates: jwtConfig present, jwtEnabled true, refreshEnabled true, token is JWT-backed.
		if (jwtConfig == null || jwtIssuer == null || !jwtConfig.isJwtEnabled()
			|| !jwtConfig.isRefreshEnabled()) {
			return null;
		}
		// Opaque service keys and tokens without an expiry are never rolled.
		if (token == null || token.isOpaque() || token.getExpiresAtMs() == null) {
			return null;
		}
		// Threshold check: only roll if remaining lifetime is below refreshThresholdSeconds.
		long now = System.currentTimeMillis();
		long thresholdMs = jwtConfig.getRefreshThresholdSeconds() * 1000L;
		// For example, with a threshold of 300 s, a token expiring in 10 minutes returns null
		// here, while one expiring in 4 minutes is rolled.
		if (now <= token.getExpiresAtMs() - thresholdMs) {
			return null;
		}
		// State check. Look up the user; if missing or deactivated, do not roll — let the
		// existing token expire naturally.
		User user = storage.getUser(token.getUserId());
		if (user == null || user.getState() != User.State.ACTIVE) {
			return null;
		}

		// The new token keeps the rgroups selection of the old one, so a refresh does not reset a
		// chosen selection.
		java.util.List<String> rgroups = token.getRgroupSelection(); // carry-forward selection
		dk.au.perpos.core.userauthentication.jwt.JwtIssuer.IssuedJwt issued =
			jwtIssuer.issue(user.getId(), User.State.ACTIVE, rgroups);

		log.log(java.util.logging.Level.FINE, () -> "Rolled JWT for userId=" + user.getId()
			+ " jti=" + issued.jti());
		return issued.token();
	}

	private User getAuthenticatedUser(String userId, String password) {
		// The local admin user, and every user while any provider offers IdP linking,
		// is first authenticated against the local user database. Otherwise (or if the
		// local check fails) the highest-priority provider decides.
		boolean tryLocalFirst = "admin".equals(userId) || isLinkOfferActive();
		if (tryLocalFirst) {
			// Calls this class's authenticate directly, not through the provider list.
			UserAuthenticationProvider.AuthenticationResult localResult = this.authenticate(userId, password);
			if (localResult.isAuthenticated()) {
				// The local user is looked up by the external system id from the result, not by
				// userId.
				return getUserFromExternalSystemId(localResult.getExternalSystemId());
			}
		}

		// If enabled, authenticate the user against external systems
		UserAuthenticationProvider userAuthenticationProvider = getUserAuthenticationProvider();
		// Index 0 is the highest-priority provider. When none is registered it is this instance,
		// so after a failed local-first attempt the local check runs a second time.
		UserAuthenticationProvider.AuthenticationResult result = userAuthenticationProvider.authenticate(userId, password);
		if (result.isAuthenticated()) {
			log.log(Level.INFO, "User authenticated. UserId=" + userId + ", externalSystemId=" +
					result.getExternalSystemId() + ", provider=" + userAuthenticationProvider.getClass().getSimpleName());
			User user = getUserFromExternalSystemId(result.getExternalSystemId());

			// If the user has not already been added to the local user database, then add now
			if (user == null) {
				// A user accepted by an external provider but unknown locally gets a local USER
				// account with a random 64-character password, keyed by the provider's external
				// system id.
				createUser(userId, UserSerializer.generateRandomString(64),
						result.getExternalSystemId(), User.Role.USER);
				user = getUserFromExternalSystemId(result.getExternalSystemId());
			}

			// Still null when the new account cannot be found by that external system id; the
			// login then fails.
			if (user == null) {
				log.severe(String.format("No local user found for userid=%s externalSystemId=%s", userId, result.getExternalSystemId()));
			}
			return user;
		} else {
			log.log(Level.INFO, "User not authenticated. UserId=" + userId + ", externalSystemId=" +
					result.getExternalSystemId() + ", provider=" + userAuthenticationProvider.getClass().getSimpleName());
		}

		return null;
	}

	private UserAuthenticationProvider getUserAuthenticationProvider() {
		return userAuthenticationProviders.get(0);
	}

	/**
	 * True if any active provider declares {@link
	 * UserAuthenticationProviderInfo#isLinkOfferEnabled()}. Used to let users
	 * authenticate locally in {@link #getAuthenticatedUser}.
	 *
	 * <p>Skips this implementation and guards each provider's {@code getInfo()}
	 * call so a misbehaving provider can't wedge the login flow via an
	 * unchecked exception.
	 *
	 * <p>Re-evaluated per-call rather than read from a cached flag because
	 * providers can be added/removed at runtime via
	 * {@link #addUserAuthenticationProvider} / {@link #removeUserAuthenticationProvider}.
	 */
	private boolean isLinkOfferActive() {
		for (UserAuthenticationProvider p : userAuthenticationProviders) {
			if (p == this) {
				continue;
			}
			try {
				UserAuthenticationProviderInfo info = p.getInfo();
				if (info != null && info.isLinkOfferEnabled()) {
					return true;
				}
			} catch (RuntimeException ignored) {
				// Misbehaving provider — never let it wedge the login path.
			}
		}
		return false;
	}


	@Override
	public void resetPassword(String userId) {
		User user = getUser(userId);
		if (user != null && user.getState() == User.State.ACTIVE) {
			// An 8-character temporary password, stored only after the mail has been sent.
			String resetPassword = UserSerializer.generateRandomString(8);

			// Without a mailer the password is left unchanged, so a user is never switched to a
			// password they cannot receive.
			if (mailer == null) {
				log.log(Level.WARNING, "No mailer available; password not reset for user: " + user.getId());
				return;
			}

			if (mailer != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Dit kodeord til Eksempelbutikken er blevet nulstillet og en ny kode er blevet genereret.");
				sb.append("\n");
				sb.append("Brugernavn: ").append(user.getId());
				sb.append("\n");
				sb.append("Kode: ").append(resetPassword);
				sb.append("\n\n");
				sb.append("Med venlig hilsen Eksempelbutikken");
				try {
					mailer.sendMail(user.getId(), "password-reset@shop.example",
							"Midlertidig kode til Eksempelbutikken", sb.toString(), "text/plain");
				} catch (Exception e) {
					log.log(Level.WARNING, "Could not send password reset mail for user: " + user.getId(), e);
					// A failed send likewise leaves the stored password as it was.
					return;
				}
			}
			user.setPassword(resetPassword);
			storage.updateUser(user);
			// The cutoff makes JWTs issued before the reset stop validating; the plain password is
			// then cleared from the in-memory object.
			recordUserCutoff(user.getId());
			user.setPassword("");
			log.log(Level.INFO, "Successful login performed with id: " + userId);
		} else {
			log.log(Level.WARNING, "Invalid login used: " + userId);
		}
	}

	@Override
	public AuthenticationToken logoutUser(String credential) {
		if (credential == null || credential.isEmpty()) {
			return null;
		}

		// Going through getAuthenticationToken means a credential that does not validate, or that
		// carries a reserved prefix, returns null without touching storage.
		AuthenticationToken token = getAuthenticationToken(credential);
		if (token == null) {
			return null;
		}

		if (!token.isOpaque()) {
			// JWT — invalidate by blacklisting the JTI in storage AND adding it to the
			// in-memory cache so subsequent validations short-circuit. No row delete (the
			// token is signed, its existence is independent of any DB row).
			long expMs = token.getExpiresAtMs();
			// The expiry is stored with the jti, so cleanupUserHistory can drop entries whose
			// tokens could no longer validate anyway.
			storage.blacklistJti(token.getId(), token.getUserId(), expMs);
			if (blacklistCache != null) {
				blacklistCache.addBlacklistedToken(token.getId(), token.getUserId(), expMs);
			}
			return token;
		}

		// Opaque service-key path — legacy behaviour: the key is marked inactive.
		return storage.resetServiceKey(credential);
	}

	@Override
	public String getHelp() {
		return "\n---User Authentication---\n" +
			   "\tsetPersistUserAccess <true/false>\n" +
			   "\troleupdate <userid> <role>\n" +
			   "\t\t\t<userid> - The username used for login (required)\n" +
			   "\t\t\t<role> - The role can be either 'USER' / 'ADMIN' (optional)\n";
	}

	/**
	 * Console command. Any argument other than true (case-insensitive) turns persistence off, and
	 * with no argument only the current setting is printed.
	 */
	public void _setPersistUserAccess(CommandInterpreter ci) throws Exception {
		String argument = ci.nextArgument();

		if (argument != null) {
			boolean persistLastUserAccess = Boolean.parseBoolean(argument);

			storage.setPersistLastUserAccess(persistLastUserAccess);
		}

		System.out.println("Persist user access turned " + (storage.isPersistLastUserAccess() ? "on" : "off"));
	}

	public void _roleupdate(CommandInterpreter ci) throws Exception {
		String userid = ci.nextArgument();
		String role = ci.nextArgument();

		// Role.valueOf throws IllegalArgumentException for an unknown role name, so the final else
		// branch only handles a missing or empty user id.
		if (userid != null && !userid.isEmpty() && role != null &&
				(User.Role.valueOf(role) == User.Role.ADMIN || User.Role.valueOf(role) == User.Role.USER)) {
			User user = getUser(userid);
			if (user == null) {
				ci.println("Login did not exists");
				return;
			}
			user.setRole(User.Role.valueOf(role));
			// Keeps updateUser from counting this as a password change, so no cutoff is written
			// for a role change.
			user.setPassword(""); // Do not update password, just set empty string
			updateUser(user);
		} else if (userid != null && !userid.isEmpty() && role == null) {
			User user = getUser(userid);
			if (user == null) {
				ci.println("Login did not exists");
				return;
			}
			ci.println("login: " + user.getId());
			ci.println("externalsystemid: " + user.getExternalSystemId());
			ci.println("role: " + user.getRole().name());
		} else {
			ci.print(userid + " or " + role + " are ");
			ci.println("illegal arguments used for roleupdate");
		}
	}

	@Override
	public void cleanupUserHistory(Date until) {
		storage.cleanupUserHistory(until);
		// Also garbage-collect the JWT jti blacklist.
		if (jwtConfig != null) {
			long now = System.currentTimeMillis();
			// For example, lifetimeHours 24 gives 86,400,000 ms and clockSkewSeconds 60 gives
			// 60,000 ms; storage then cleans relative to now minus one minute.
			long lifetimeMs = jwtConfig.getLifetimeHours() * 3600L * 1000L;
			long skewMs = jwtConfig.getClockSkewSeconds() * 1000L;
			storage.cleanupJwtBlacklist(now - skewMs, lifetimeMs);
			if (blacklistCache != null) {
				blacklistCache.gc(now, lifetimeMs, skewMs);
			}
		}
	}

	// =================================================================
	// IdP-link forward and reverse index
	// =================================================================

	@Override
	public User findUserByIdpLink(String issuer, String subject) {
		// The forward-index entry is stored as a service key whose user id field names the linked
		// user.
		var token = storage.getAuthenticationToken(IdpLinkKey.forwardKey(issuer, subject));
		if (token == null) {
			return null;
		}
		return storage.getUser(token.getUserId());
	}

	@Override
	public void storeIdpLink(String userId, String issuer, String subject) {
		String hash = IdpLinkKey.hash(issuer, subject);
		// Both index entries are written as ACTIVE service keys with the same timestamp. The
		// forward key starts with oidc:, a prefix getAuthenticationToken refuses, so it cannot be
		// presented as a login credential.
		long now = new Date().getTime();
		// Forward index: claim tuple → userId
		storage.storeServiceKey("oidc:link:" + hash, userId, User.State.ACTIVE, now);
		// Reverse index: userId → claim tuple hash. Lets the implementation enforce the
		// "one IdP link per user" invariant without forcing storage to support a
		// separate prefix-scan operation.
		storage.storeServiceKey(IdpLinkKey.reverseKey(userId), hash, User.State.ACTIVE, now);
	}

	/** Returns the hash currently linked to {@code userId}, or null if none. */
	private String currentIdpLinkHash(String userId) {
		var reverse = storage.getAuthenticationToken(IdpLinkKey.reverseKey(userId));
		// The reverse entry holds the hash in its user id field, so getUserId here returns the
		// hash, not a user id.
		return (reverse == null) ? null : reverse.getUserId();
	}

	@Override
	public boolean isUserLinkedToIdp(String userId) {
		if (userId == null || userId.isEmpty()) {
			return false;
		}
		return currentIdpLinkHash(userId) != null;
	}

	@Override
	public UserAuthenticationService.LinkResult linkUserToIdp(User currentUser, String providerId, String idToken) {
		// Missing input is reported as INVALID_TOKEN rather than as a separate outcome.
		if (currentUser == null || providerId == null || providerId.isEmpty() || idToken == null || idToken.isEmpty()) {
			return UserAuthenticationService.LinkResult.INVALID_TOKEN;
		}
		UserAuthenticationProvider provider = getProviderById(providerId);
		// Only GenericOidcAuthenticationProvider instances can link; an unknown id or another
		// provider type gives INVALID_PROVIDER.
		if (!(provider instanceof GenericOidcAuthenticationProvider gp)) {
			return UserAuthenticationService.LinkResult.INVALID_PROVIDER;
		}

		ClaimMapper.MappedClaims claims;
		try {
			claims = gp.validateAndMap(idToken);
		} catch (JwksValidator.ValidationException | ClaimMapper.ClaimMappingException e) {
			log.log(Level.WARNING, "OIDC link rejected token: " + e.getMessage());
			return UserAuthenticationService.LinkResult.INVALID_TOKEN;
		}

		// The forward check comes first: it tells a repeat link by the same user (IDEMPOTENT)
		// apart from an identity owned by someone else (LINK_COLLISION). Only then does the
		// reverse index enforce one link per user.
		User existing = findUserByIdpLink(claims.issuer(), claims.subject());
		if (existing != null) {
			return existing.getId().equals(currentUser.getId())
				? UserAuthenticationService.LinkResult.IDEMPOTENT
				: UserAuthenticationService.LinkResult.LINK_COLLISION;
		}
		String currentHash = currentIdpLinkHash(currentUser.getId());
		String newHash = IdpLinkKey.hash(claims.issuer(), claims.subject());
		if (currentHash != null && !currentHash.equals(newHash)) {
			// User is already linked to a *different* IdP identity; only one link per user.
			return UserAuthenticationService.LinkResult.ALREADY_LINKED;
		}

		// Sanity-check: currentUser must already exist as a local user (the link is
		// written to the *existing* account, not a new one).
		if (storage.getUser(currentUser.getId()) == null) {
			return UserAuthenticationService.LinkResult.INVALID_TOKEN;
		}

		// Written last, after every check has passed, so rejected attempts leave no index entries.
		storeIdpLink(currentUser.getId(), claims.issuer(), claims.subject());

		if (gp.getConfig().isUpdateAttributesOnLink() && !claims.capturedAttributes().isEmpty()) {
			// Attribute updates are not applied here; only the captured attribute *keys*
			// (not values) are logged.
			log.log(Level.INFO,
				"OIDC link updateAttributesOnLink=true but EmployeeService not wired into " +
				"UserAuthenticationImpl yet; captured attribute keys ignored: {0}",
				claims.capturedAttributes().keySet());
		}

		log.log(Level.INFO, "OIDC link succeeded providerId={0} userId={1} iss={2} sub={3}",
			new Object[]{providerId, currentUser.getId(), claims.issuer(), claims.subject()});
		return UserAuthenticationService.LinkResult.LINKED;
	}

	@Override
	public UserAuthenticationProviderInfo getUserAuthenticationProviderInfo() {
		return getInfo();
	}

	// =================================================================
	// UserAuthenticationProvider implementation (local user/password)
	// =================================================================

	@Override
	public AuthenticationResult authenticate(String userId, String password) {
		User user = getUser(userId);
		// Accepts three forms of the stored password: the salted hash of the given password, the
		// salted hash of its computeFrontendHash value, or, for records with an empty salt, the
		// plain password itself. Unknown or non-ACTIVE users always fail.
		if (user != null && user.getState() == User.State.ACTIVE &&
		(user.getPassword().compareTo(UserSerializer.computeSaltedHash(password, user.getSalt())) == 0 ||
				user.getPassword().compareTo(UserSerializer.computeSaltedHash(UserSerializer.computeFrontendHash(password), user.getSalt())) == 0 ||
				(user.getSalt().isEmpty() && user.getPassword().compareTo(password) == 0))) {

			return new UserAuthenticationProvider.AuthenticationResult(true, user.getExternalSystemId());
		}

		return new UserAuthenticationProvider.AuthenticationResult(false);
	}

	@Override
	public int getPriority() {
		// Local-DB authentication has the lowest priority (1) so that any registered
		// provider with a higher priority is consulted first.
		return 1;
	}

	@Override
	public UserAuthenticationProviderInfo getInfo() {
		// Reports the info of the provider ranked first, so the tenant's delegation and link-offer
		// flags follow whichever provider currently leads the list.
		UserAuthenticationProvider p = getUserAuthenticationProvider();

		// Guard against the recursion this method would otherwise have when the active
		// provider is the local DB itself (i.e. no other provider has been registered).
		// A tenant without another provider is not delegated, so a plain non-delegating
		// UserAuthenticationProviderInfo is returned.
		return (p == this) ? new UserAuthenticationProviderInfo(false, null) : getUserAuthenticationProvider().getInfo();
	}
}
