package dk.jalrolix.track.position.transformation.impl;

import dk.jalrolix.track.position.transformation.Transformation;
import dk.jalrolix.track.position.transformation.TransformationNotDefinedException;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.NoSuchAuthorityCodeException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.api.referencing.operation.TransformException;
import org.geotools.geometry.GeneralBounds;
import org.geotools.referencing.CRS;
import org.geotools.referencing.crs.DefaultGeographicCRS;

public class GeoToolsEPSGTransformation implements Transformation {

	private CoordinateReferenceSystem fromcrs;
	private CoordinateReferenceSystem tocrs;

	private String to;
	private String from;

	public GeoToolsEPSGTransformation(String from, String to) {
		super();
		this.from = from;
		this.to = to;
		fromcrs = getCRS(from);
		tocrs = getCRS(to);
	}

	private CoordinateReferenceSystem getCRS(String crs) {
		if (crs.startsWith("crs://")) {
			String epsgpart = crs.substring(6);
			CoordinateReferenceSystem fromCoordRefSys = null;
			if (epsgpart.equals("WGS-84")) {
				fromCoordRefSys = DefaultGeographicCRS.WGS84;
			} else {
				try {
					fromCoordRefSys = CRS.decode(epsgpart);
				} catch (NoSuchAuthorityCodeException e) {
					throw new TransformationNotDefinedException(e.getMessage());
				} catch (FactoryException e) {
					throw new TransformationNotDefinedException(e.getMessage());
				}
			}
		return fromCoordRefSys;
		} else {
			throw new TransformationNotDefinedException(
					"From does not begin with crs:// : " + crs);
		}

	}

	@Override
	public double[] translate(double[] coordinates) {
		GeneralBounds inputEnvelope = null;
		if (coordinates.length == 2 || coordinates.length == 3) {
			// WGS-84 coordinates are given as (lon, lat) but GeoTools expects (lat, lon)
			if (from.equals("crs://WGS-84")) {
				inputEnvelope = new GeneralBounds(new double[] {
						coordinates[1], coordinates[0] }, new double[] {
						coordinates[1], coordinates[0] });
			} else {
				inputEnvelope = new GeneralBounds(new double[] {
						coordinates[0], coordinates[1] }, new double[] {
						coordinates[0], coordinates[1] });
			}
		} else {
			throw new TransformationNotDefinedException(
					"GeoToolsEPSGTransformation: Wrong number of parameters : Length of params should be either 2 or 3");
		}
		GeneralBounds resultEnvelope = null;
		try {
			// Passing true lets GeoTools build the transform leniently when datum shift
			// information is missing.
			MathTransform crsTransform = CRS.findMathTransform(fromcrs, tocrs,
					true);
			resultEnvelope = CRS.transform(crsTransform,
					inputEnvelope);
		} catch (FactoryException e) {
			e.printStackTrace();
		} catch (TransformException e) {
			e.printStackTrace();
		}
		double[] result = resultEnvelope.getMedian().getCoordinate();
		if (coordinates.length == 3) {
			result = new double[] { result[0], result[1], coordinates[2] };
		}
		// Swaps the result back to (lon, lat), so callers get WGS-84 coordinates in the same order
		// they pass them in.
		if (to.equals("crs://WGS-84")) {
			double tmp=result[0];
			result[0]=result[1];
			result[1]=tmp;
		}
		return result;
	}

	@Override
	public String getFrom() {
		return from;
	}

	@Override
	public Transformation getInverseTransformation() {
		Transformation result = new GeoToolsEPSGTransformation(to, from);
		return result;
	}

	@Override
	public String getTo() {
		return to;
	}

}
