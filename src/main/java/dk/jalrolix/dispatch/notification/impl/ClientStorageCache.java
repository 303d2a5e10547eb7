/*
 * Keeps all stored registrations in memory, both as one list and as lists per user, and serves
 * lookups from them while enabled; writes go to the database first and then to the memory copy.
 * Disabling clears both structures and passes every call to the database. Enabling reloads from
 * the database, and that reload also drops expired rows.
 */
package dk.jalrolix.dispatch.notification.impl;

import dk.jalrolix.core.database.Database;
import dk.jalrolix.dispatch.notification.ClientRegistration;
import dk.jalrolix.dispatch.property.PropertyService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClientStorageCache extends ClientStorage {

	private List<ClientRegistrationImpl> all = new LinkedList<>();
	private Map<String,List<ClientRegistrationImpl>> byUser = new HashMap<>();
	boolean enabled;

	public ClientStorageCache(Database conn, PropertyService propertyService) {
		super(conn, propertyService);
		setEnabled(true);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			all.clear();
			byUser.clear();
		} else {
			// Load from the database directly; the overridden lookups read the cache
			for (ClientRegistrationImpl r : super.getClientRegistrations(null)) {
				cacheRegistration(r);
			}
		}
	}

	private void cacheRegistration(ClientRegistrationImpl r) {
		if (!enabled)
			return;
		all.add(r);
		List<ClientRegistrationImpl> regs = byUser.get(r.getUserid());
		if (regs == null) {
			regs = new LinkedList<>();
			byUser.put(r.getUserid(), regs);
		}
		regs.add(r);
	}

	@Override
	public Collection<ClientRegistrationImpl> getClientRegistrations(String userid) {
		if (!enabled)
			return super.getClientRegistrations(userid);
		// A null userid finds no entry here and yields an empty list; the full set comes from
		// getAllClientRegistrations. Returning copies keeps callers from changing the cache.
		Collection<ClientRegistrationImpl> registrations = byUser.get(userid);
		if (registrations == null)
			return new ArrayList<>();
		return new ArrayList<>(registrations);
	}

	@Override
	public Collection<ClientRegistrationImpl> getAllClientRegistrations() {
		if (!enabled)
			return super.getAllClientRegistrations();
		return new ArrayList<>(all);
	}

	/**
	 * An overload taking ClientRegistrationImpl, not an override: a call with a
	 * ClientRegistration-typed argument reaches only the parent and skips the cache. The parent's
	 * call to deleteByToken dispatches to the override below, so cached entries with the same
	 * token are removed before the new one is added.
	 */
	public void storeClientRegistration(ClientRegistrationImpl c) {
		super.storeClientRegistration(c);
		cacheRegistration(c);
	}

	@Override
	public void deleteByToken(String token) {
		super.deleteByToken(token);
		Iterator<ClientRegistrationImpl> iter = all.iterator();
		while (iter.hasNext()) {
			ClientRegistration r = iter.next();
			if (r.getToken().equals(token)) {
				List<ClientRegistrationImpl> regs = byUser.get(r.getUserid());
				if (regs != null)
					regs.remove(r);
				iter.remove();
			}
		}
	}

	@Override
	public void deleteByUser(String userid, String devicetype) {
		super.deleteByUser(userid, devicetype);
		List<ClientRegistrationImpl> regs = byUser.get(userid);
		if (regs != null) {
			Iterator<ClientRegistrationImpl> iter = regs.iterator();
			while (iter.hasNext()) {
				ClientRegistration r = iter.next();
				if (r.getDeviceType().equals(devicetype)) {
					all.remove(r);
					iter.remove();
				}
			}
		}
	}
}
