/*
 * Holds one timed SLA observation: the SLA, client version, user id, timestamp and measured
 * duration. The values are set once in the constructor and there are no setters. SLAServiceImpl
 * raises it on its measurement stream when its SLA is active.
 */
package dk.jalrolix.dispatch.sla;

import java.util.Date;

public class SLAMeasurement
{
	private SLA sla;
	private long duration;
	private Date timestamp;
	private String clientVersion;
	private String userId;

	public SLAMeasurement(SLA sla, String clientVersion, String userId, Date timestamp, long duration)
	{
		this.sla = sla;
		this.clientVersion = clientVersion;
		this.timestamp = timestamp;
		this.duration = duration;
		this.userId = userId;
	}

	public SLA getSla()
	{
		return sla;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Boxes the primitive duration into a Long, so the result is never null.
	 */
	public Long getMeasuredTime()
	{
		return duration;
	}

	public String getClientVersion()
	{
		return clientVersion;
	}

	public String getUserId()
	{
		return userId;
	}
}
