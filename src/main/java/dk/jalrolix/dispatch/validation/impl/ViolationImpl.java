/*
 * Versioned violation record tying a subtype and a reference id to a date range, a state and a
 * severity. Every constructor funnels into the nine-argument one; the shorter ones supply a random
 * UUID, an empty TreeMap and the null version, with state Raised unless a state is given, and the
 * copy constructors take the fields of an existing Violation. Severity is kept as a field and,
 * when it is not Severe, also written into the properties under "severity".
 */
package dk.jalrolix.dispatch.validation.impl;

import com.google.common.base.Enums;

import dk.jalrolix.dispatch.validation.Severity;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.validation.ViolationState;
import dk.jalrolix.dispatch.version.AbstractAbstractResource;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

public class ViolationImpl extends AbstractAbstractResource implements Violation, Comparable<Violation> {

	protected String referenceId;
	protected SubType subtype;
	protected Severity severity;
	protected ViolationState state;
	private LocalDate from;
	private LocalDate to;

	/**
	 * Copies e with its own version and properties, then replaces only the start date; the end
	 * date stays that of e.
	 */
	public ViolationImpl(Violation e, LocalDate from) {
		this(e, e.getVersion());
		this.from = from;
	}

	public ViolationImpl(Violation e, Version v) {
		this(e, e.getProperties(), v);
	}

	public ViolationImpl(Violation e, Map<String, String> properties, Version v) {
		this(e.getId(), e.getSubType(), e.getSeverity(), e.getState(), e.getOriginReferenceId(), e.getFrom(), e.getTo(), properties, v);
	}

	/**
	 * Create a new violation for the given subtype on the given date
	 * @param subtype
	 * @param refId reference to visit / servicetimeline etc
	 * @param from The date the violation occurred
	 */
	public ViolationImpl(SubType subtype, String refId, LocalDate from) {
		this(subtype, refId, from, from);
	}

    /**
     * Even with this overload, a null severity falls back to the properties lookup in the main
     * constructor, which for the empty map gives Severe.
     */
    public ViolationImpl(SubType subtype, String refId, LocalDate from, Severity severity) {
        this(UUID.randomUUID().toString(), subtype, severity, ViolationState.Raised, refId, from, from, new TreeMap<>(), Version.getNullVersion());
    }

    public ViolationImpl(SubType subtype, String refId, LocalDate from, ViolationState state) {
        this(UUID.randomUUID().toString(), subtype, state, refId, from, from, new TreeMap<>(), Version.getNullVersion());
    }

    public ViolationImpl(SubType subtype, String refId, LocalDate from, Map<String, String> properties) {
        this(subtype, refId, from, from, properties);
    }

	public ViolationImpl(SubType subtype, String refId, LocalDate from, LocalDate to) {
		this(UUID.randomUUID().toString(), subtype, ViolationState.Raised, refId, from, to, new TreeMap<>(), Version.getNullVersion());
	}

    public ViolationImpl(SubType subtype, String refId, LocalDate from, LocalDate to, Map<String, String> properties) {
        this(UUID.randomUUID().toString(), subtype, ViolationState.Raised, refId, from, to, properties, Version.getNullVersion());
    }

	/**
	 * Passes null severity, so the main constructor reads the severity from properties.
	 */
	public ViolationImpl(String id, SubType subtype, ViolationState state, String refId, LocalDate from, LocalDate to, Map<String, String> properties, Version version) {
	    this(id, subtype, null, state, refId, from, to, properties, version);
	}

	public ViolationImpl(String id, SubType subtype, Severity severity, ViolationState state, String refId, LocalDate from, LocalDate to, Map<String, String> properties, Version version) {
	    super(id, properties, version);
        this.subtype = subtype;
		// An explicit severity wins; otherwise the "severity" property is matched by enum name,
		// and a missing or unrecognised value yields Severe because a null from orNull leaves the
		// Optional empty. Example: properties {severity=Bogus} give Severe, and so do empty
		// properties.
		this.severity = Optional.ofNullable(severity).orElseGet(
		        ()->{
		            return Optional.ofNullable(properties.get("severity")).map(
		                    p-> Enums.getIfPresent(Severity.class, p).orNull()
		                    ).orElse(Severity.Severe);
		        }       
        );
		this.referenceId = refId;
		this.state = state;
		this.from = from;
		this.to = to;
		// Only non-default severities are written into the properties, so a Severe violation built
		// from an empty map keeps an empty map.
		if(this.severity != Severity.Severe) {
			this.properties.put("severity", this.severity.name());
		}
	}

	@Override
	public Class<? extends AbstractResource> getType() {
		// The resource type comes from the subtype's parent type, not from the referenced
		// resource.
		return subtype.getParentType();
	}

	@Override
	public String getOriginReferenceId() {
		return this.referenceId;
	}

	@Override
	public SubType getSubType() {
		return this.subtype;
	}

	@Override
	public Severity getSeverity() {
		return this.severity;
	}

	@Override
	public ViolationState getState() {
		return this.state;
	}

	public void setState(ViolationState newstate) {
		this.state = newstate;
	}

	@Override
	public LocalDate getDate() {
		// Same value as getFrom; the end date is not considered.
		return this.from;
	}

	@Override
	public LocalDate getFrom() {
		return this.from;
	}

	@Override
	public LocalDate getTo() {
		return this.to;
	}

	@Override
	public Violation getVersioned(Version version) {
		// The copy is always in state Raised, whatever this instance's state is.
		return new ViolationImpl(this.id, subtype, severity, ViolationState.Raised, this.referenceId, this.from, this.to, properties, version);
	}

	@Override
	public int compareTo(Violation that) {
		// Orders by version alone, so two different violations with equal versions compare as 0.
		return this.version.compareTo(that.getVersion());
	}

	@Override
	public String toString() {
		return this.version.getState() + " " + this.subtype.name() + " id=" + this.id + " ref=" + this.referenceId;
	}

	@Override
	public String getSourceId(Class<? extends AbstractResource> type) {
		// The type argument is ignored; the reference id is returned for any type.
		return this.referenceId;
	}
}
