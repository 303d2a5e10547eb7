/*
 * Holds one client registration as fixed identity fields plus registration and last-request
 * timestamps; after construction, only the last request can be changed. Equality and hashing use
 * only userid, device type and token, so the timestamps never affect matching.
 */
package dk.jalrolix.dispatch.notification.impl;

import dk.jalrolix.dispatch.notification.ClientRegistration;

import java.util.Date;

public class ClientRegistrationImpl implements ClientRegistration {

	public static final String GCM_PREFIX = "GCM_";
	private final String userid;
	private final String deviceType;
	private final String token;
	private Date timestamp;
	private Date lastRequest;

	/**
	 * Leaves the last-request timestamp null.
	 */
	public ClientRegistrationImpl(String userid, String deviceType, String token, Date timestamp) {
		this(userid, deviceType, token, timestamp, null);
	}

	public ClientRegistrationImpl(String userid, String deviceType, String token, Date timestamp, Date lastRequest) {
		this.userid = userid;
		this.deviceType = deviceType;
		this.token = token;
		this.timestamp = timestamp;
		this.lastRequest = lastRequest;
	}

	/**
	 * Requires non-null userid, deviceType and token; the sum stays consistent with equals because
	 * both use the same three fields.
	 */
	@Override
	public int hashCode() {
		return userid.hashCode() + deviceType.hashCode() + token.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ClientRegistrationImpl) {
			ClientRegistrationImpl b = (ClientRegistrationImpl) obj;
			return userid.equals(b.userid) && deviceType.equals(b.deviceType) && token.equals(b.token);
		}
		return false;
	}

	@Override
	public String getUserid() {
		return userid;
	}

	@Override
	public String getDeviceType() {
		return deviceType;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return String
				.format("userid=%s devicetype=%s token= %s registrationTime=%s lastRequest=%s",
						userid, deviceType, token, timestamp, lastRequest);
	}

	@Override
	public Date getRegistrationTimestamp() {
		return timestamp;
	}

	@Override
	public Date getLastRequestTimestamp() {
		return lastRequest;
	}

	public void setLastRequestTimestamp(Date date) {
		lastRequest = date;
	}

    @Override
    public boolean isGCM() {
        // True only for a non-null token that starts with GCM_, e.g. "GCM_abc" gives true and
        // "abc" false.
        return token != null && token.startsWith(GCM_PREFIX);
    }
}
