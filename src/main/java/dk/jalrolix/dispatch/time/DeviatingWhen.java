/*
 * Describes how one day deviates from a base When. A null from or duration means that part follows
 * the original, and getDeviatingWhen merges the two into the effective When. There are no setters:
 * deviateFrom and deviateDuration return new objects that keep the original and the other part but
 * leave why null. Equality and hashing compare all four fields.
 */
package dk.jalrolix.dispatch.time;

import java.util.Optional;

public class DeviatingWhen
{
	private Integer deviatingFrom;
	private Integer deviatingDuration;
	private When original;
	private String why;
	
	public DeviatingWhen(When original, Integer deviatingFrom, Integer deviatingDuration)
	{
		this(original, deviatingFrom, deviatingDuration, null);
	}
	
	public DeviatingWhen(When original, Integer deviatingFrom, Integer deviatingDuration, String why)
	{
		this.original = original;
		this.deviatingFrom = deviatingFrom;
		this.deviatingDuration = deviatingDuration;
		this.why = why;
	}
	
	/**
	 * Uses only its arguments, not this object's state, and stores a value equal to the original's
	 * as null. For example, original (from 480, duration 30) with arguments 480 and 60 gives from
	 * null and duration 60, so only isDurationDeviating is true.
	 */
	public DeviatingWhen getDeviatingWhen(When original, int deviatingFrom, int deviatingDuration)
	{
		Integer f = (original.getFrom()==deviatingFrom) ? null : deviatingFrom;
		Integer d = (original.getDuration()==deviatingDuration) ? null : deviatingDuration;
		
		return new DeviatingWhen(original, f, d);
	}
	
	public DeviatingWhen deviateFrom(Integer from)
	{
		return new DeviatingWhen(getOriginalWhen(), from, getDeviatingDuration());
	}

	public DeviatingWhen deviateDuration(Integer duration)
	{
		return new DeviatingWhen(getOriginalWhen(), getDeviatingFrom(), duration);
	}
	
	/**
	 * True when at least one part overrides the original.
	 */
	public boolean isDeviating()
	{
		return isFromDeviating() || isDurationDeviating();
	}
	
	public boolean isFromDeviating()
	{
		return deviatingFrom != null;
	}
	
	public boolean isDurationDeviating()
	{
		return deviatingDuration != null;
	}
	
	public Integer getDeviatingFrom()
	{
		return deviatingFrom;
	}
	
	public Integer getDeviatingDuration()
	{
		return deviatingDuration;
	}
	
	public When getOriginalWhen()
	{
		return original;
	}
	
	/**
	 * Fills each null part from the original. For example, original (480, 30) with deviatingFrom
	 * 540 gives When(540, 30). original is read only for a null part, so it must be non-null
	 * whenever a part is null.
	 */
	public When getDeviatingWhen()
	{
		return new When(deviatingFrom != null ? deviatingFrom : original.getFrom(), deviatingDuration != null ? deviatingDuration : original.getDuration());
	}

	public String getWhy()
	{
		return why;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviatingDuration == null) ? 0 : deviatingDuration.hashCode());
		result = prime * result + ((deviatingFrom == null) ? 0 : deviatingFrom.hashCode());
		result = prime * result + ((original == null) ? 0 : original.hashCode());
		result = prime * result + ((why == null) ? 0 : why.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		DeviatingWhen other = (DeviatingWhen) obj;
		if (deviatingDuration == null)
		{
			if (other.deviatingDuration != null)
			{
				return false;
			}
		}
		else if (!deviatingDuration.equals(other.deviatingDuration))
		{
			return false;
		}
		if (deviatingFrom == null)
		{
			if (other.deviatingFrom != null)
			{
				return false;
			}
		}
		else if (!deviatingFrom.equals(other.deviatingFrom))
		{
			return false;
		}
		if (original == null)
		{
			if (other.original != null)
			{
				return false;
			}
		}
		else if (!original.equals(other.original))
		{
			return false;
		}
		if (why == null)
		{
			if (other.why != null)
			{
				return false;
			}
		}
		else if (!why.equals(other.why))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		// Prints -1 for a part that follows the original; original must be non-null here.
		return String.format("original=%s, deviatingFrom=%d, deviatingDuration=%d, why=%s", original.toString(),
			Optional.ofNullable(deviatingFrom).orElse(-1),
			Optional.ofNullable(deviatingDuration).orElse(-1), why);
	}
}
