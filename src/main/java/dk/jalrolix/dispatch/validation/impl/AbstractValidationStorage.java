/*
 * Stores and reconciles the violation records of a source resource through the ValidationService.
 * Violations are looked up by the id of their source. Every write and delete goes through a
 * version modifier made for the service user. updateAllViolations pairs old and new violations by
 * subtype: it keeps or re-dates matches, stores unmatched new ones and deletes old ones left over.
 * Any failure there becomes a single calculation-error record through handleCalculationError,
 * which first deletes every violation of the source.
 */
package dk.jalrolix.dispatch.validation.impl;

import dk.jalrolix.dispatch.database.StorageException;
import dk.jalrolix.dispatch.validation.SubType;
import dk.jalrolix.dispatch.validation.ValidationService;
import dk.jalrolix.dispatch.validation.Violation;
import dk.jalrolix.dispatch.version.AbstractResource;
import dk.jalrolix.dispatch.version.ResourceUtil;
import dk.jalrolix.dispatch.version.Version;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractValidationStorage {

	protected final Logger log = Logger.getLogger(getClass().getName());

	protected ValidationService service;

	public AbstractValidationStorage(ValidationService storage) {
		this.service = storage;
	}

	/**
	 * Logs the error and builds a CalculationError violation dated today. It deletes all
	 * violations found for the source, with deleted ones not pruned, then stores the new record
	 * and returns the stored copy read back by its id.
	 */
	protected Violation handleCalculationError(String id, Exception e) {
		log.log(Level.SEVERE, "Could not calculate Visit violation", e);
		Violation v = new ViolationImpl(SubType.CalculationError, id, LocalDate.now());
		service.getResourcesBySource(AbstractResource.class, id).forEach(this::deleteViolation);
		service.setResource(v, service.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
		return service.getResource(v.getId());
	}

	/**
	 * Returns the raw lookup, which is not pruned of deleted entries. getStatusOfResource treats a
	 * null result as "never calculated".
	 */
	protected List<Violation> getViolations(String originId) {
		return service.getResourcesBySource(AbstractResource.class, originId);
	}

	/**
	 * Same lookup limited to the date range, with deleted entries removed by
	 * ResourceUtil.pruneDeleted.
	 */
	public List<Violation> getViolations(String originId, LocalDate from, LocalDate to) {
		return ResourceUtil.pruneDeleted(service.getResourcesBySource(AbstractResource.class, originId, from, to));
	}


	/**
	 * Update a single violation. The new violation is added if no existing
	 * violation has the same subtype. If remove is set, the existing violation
	 * with that subtype is deleted instead.
	 *
	 * @param resourceId
	 * @param newViolation
	 * @param remove
	 * @throws StorageException
	 */
	public void updateSingleViolation(String resourceId, Violation newViolation, boolean remove) throws StorageException {
		// Only the first non-deleted violation with the same subtype is used as the match.
		List<Violation> oldViolations = ResourceUtil.pruneDeleted(service.getResourcesBySource(AbstractResource.class, resourceId));
		Violation oldViolation = null;

		if (oldViolations != null) {
			for (Violation v : oldViolations) {
				if (newViolation.getSubType() == v.getSubType()) {
					oldViolation = v;
					break;
				}
			}
		}

		if (remove) {
			if (oldViolation != null) {
				deleteViolation(oldViolation);
			}
		} else {
			// A match is left untouched, even if its date or other fields differ from
			// newViolation.
			if (oldViolation == null) {
				service.setResource(newViolation, service.getVersionModifierFactory().getVersionModifier(newViolation, Version.Users.service));
			}
		}
	}

	/**
	 * Type, subtype and severity are compared by reference. from and to use equals when both sides
	 * are set, and otherwise reference comparison, so two nulls match and null against a date does
	 * not. Id and date are not compared.
	 */
	protected boolean equals(Violation v1, Violation v2) {
		return v1.getType() == v2.getType()
				&& v1.getSubType() == v2.getSubType()
				&& v1.getSeverity() == v2.getSeverity()
				&& (v1.getFrom() != null && v2.getFrom() != null ? v1.getFrom().equals(v2.getFrom()) : v1.getFrom() == v2.getFrom())
				&& (v1.getTo() != null && v2.getTo() != null ? v1.getTo().equals(v2.getTo()) : v1.getTo() == v2.getTo());
	}

	/**
	 * Update all violations. The violation is updated if the date has changed.
	 * If any error occurred the return violation will be CALCULATION_ERROR if
	 * calculation of the new violations failed.
	 *
	 * @param resourceId
	 * @param oldViolations
	 * @param newViolations
	 * @throws StorageException
	 */
	protected List<Violation> updateAllViolations(String resourceId, List<Violation> oldViolations, List<Violation> newViolations) throws StorageException {
		List<Violation> violations = new LinkedList<>();
		try {
			//update violations
			if (oldViolations == null || oldViolations.isEmpty()) {
				// no old violations store new violations
				for (Violation v : newViolations) {
					service.setResource(v, service.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
					Violation versioned = service.getResource(v.getId());
					violations.add(versioned);
				}
			} else {

				// Keyed by subtype in the map's sorted order. When two old violations share a
				// subtype, put returns the earlier one, which is deleted. For example, old [A1,
				// A2] both of subtype X deletes A1 and keeps A2.
				Map<SubType, Violation> oldSubTypes = new TreeMap<>();
				for (Violation oldV : oldViolations) {
					Violation v = oldSubTypes.put(oldV.getSubType(), oldV);
					if (v != null) {
						// duplicate violation delete older
						deleteViolation(v);
					}
				}

				for (Violation newV : newViolations) {

					Violation v = oldSubTypes.get(newV.getSubType());

					if (v != null) {
						// A changed date produces a copy of the old violation with the new date,
						// which is stored. The in-memory copy is what goes into the result, not a
						// re-read version.
						if (!v.getDate().equals(newV.getDate())) {
							v = new ViolationImpl(v, newV.getDate());
							service.setResource(v, service.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
						}
						violations.add(v);
						// Removing matched subtypes leaves only old violations with no new
						// counterpart, and the loop below deletes them.
						oldSubTypes.remove(newV.getSubType());
					} else {
						service.setResource(newV, service.getVersionModifierFactory().getVersionModifier(newV, Version.Users.service));
						Violation versioned = service.getResource(newV.getId());
						violations.add(versioned);
					}
				}
				// delete
				for (Violation v : oldSubTypes.values()) {
					deleteViolation(v);
				}
			}

		} catch (Exception e) {
			Violation v = handleCalculationError(resourceId, e);
			violations.add(v);
		}
		return violations;
	}

	private void deleteViolation(Violation v) {
		service.deleteResource(v.getId(), service.getVersionModifierFactory().getVersionModifier(v, Version.Users.service));
	}
}
