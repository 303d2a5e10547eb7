/*
 * Converts a position into a Cartesian, UTM or WGS-84 position by passing its CRS descriptor and
 * coordinates to a TransformationService and wrapping the returned array. The service comes from
 * the constructor or bindTransformationService, and each conversion that is not short-circuited
 * needs one to be set.
 */
package dk.jalrolix.track.position.impl;

import dk.jalrolix.track.position.CartesianPosition;
import dk.jalrolix.track.position.Position;
import dk.jalrolix.track.position.PositionFactory;
import dk.jalrolix.track.position.UTMPosition;
import dk.jalrolix.track.position.WGS84Position;
import dk.jalrolix.track.position.transformation.TransformationService;

public class DefaultPositionFactory implements PositionFactory {

	private TransformationService transformationservice;

	public DefaultPositionFactory() {
	}

	public DefaultPositionFactory(TransformationService transformationservice) {
		this.transformationservice = transformationservice;
	}

	protected void bindTransformationService(
			TransformationService transformationservice) {
		this.transformationservice = transformationservice;
	}

	protected void unbindTransformationService(
			TransformationService transformationservice) {
		// Clears the field whatever service is passed, so a later conversion has no service to
		// call.
		this.transformationservice = null;
	}

	@Override
	public CartesianPosition constructCartesian(Position position, String crs) {
		// A position that already has the target type and CRS is returned as the same instance,
		// with no transformation.
		if (position instanceof CartesianPosition
				&& position.getCRS().equals(crs)) {
			return (CartesianPosition) position;
		}
		double[] coordinates = transformationservice.transform(
				position.getCRS(), crs, position.getPosition());
		double z = 0;
		// If there is an elevation take it into next position
		if (coordinates.length == 3) {
			z = coordinates[2];
		} else {
			// A 2D result gets NaN rather than 0 as its height, so [x, y] becomes (x, y, NaN).
			z = Double.NaN;
		}
		return new CartesianPosition(coordinates[0], coordinates[1], z, crs);
	}

	@Override
	public UTMPosition constructUTM(Position position, String crsEPSG) {
		if (position instanceof UTMPosition
				&& position.getCRS().equals(crsEPSG)) {
			return (UTMPosition) position;
		}
		double[] coordinates = transformationservice.transform(
				position.getCRS(), crsEPSG, position.getPosition());
		// Only the first two coordinates are kept, and any height returned by the service is
		// dropped.
		return new UTMPosition(coordinates[0], coordinates[1], crsEPSG);
	}

	@Override
	public WGS84Position constructWGS84(Position position) {
		// Any WGS84Position is returned as is, without its CRS descriptor being compared.
		if (position instanceof WGS84Position) {
			return (WGS84Position) position;
		}
		double[] coordinates = transformationservice.transform(
				position.getCRS(), "crs://WGS-84", position
						.getPosition());
		double z = 0;
		// If there is an elevation take it into next position
		if (coordinates.length == 3) {
			z = coordinates[2];
		} else {
			z = Double.NaN;
		}
		return new WGS84Position(coordinates[0], coordinates[1], z,
				WGS84Position.AltitudeReference.ENCODES_ALTITUDE_OVER_WGS84ELLIPSOID);
	}

}
