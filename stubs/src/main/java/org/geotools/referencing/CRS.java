/*
 * Stand-in for GeoTools (org.geotools), which Maven Central does not serve. Not the real GeoTools:
 * only the members this project calls, handing the work on to proj4j (EPSG transforms),
 * GeographicLib (ellipsoid distances) and JTS (GeoJSON geometries).
 */
package org.geotools.referencing;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.NoSuchAuthorityCodeException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.api.referencing.operation.TransformException;
import org.geotools.geometry.GeneralBounds;
import org.geotools.referencing.crs.AbstractCRS;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

/** Decodes EPSG codes and transforms between coordinate reference systems. */
public final class CRS {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    private CRS() {
    }

    /**
     * The system for a code such as "EPSG:25832". As in GeoTools, a geographic system from the
     * EPSG authority has the axes (latitude, longitude).
     */
    public static CoordinateReferenceSystem decode(String code) throws NoSuchAuthorityCodeException, FactoryException {
        // Only EPSG codes are accepted here, in any letter case; GeoTools also decodes other
        // authorities, such as CRS:84.
        if (!code.toUpperCase().startsWith("EPSG:")) {
            throw new NoSuchAuthorityCodeException("No authority for code " + code, null);
        }
        try {
            org.locationtech.proj4j.CoordinateReferenceSystem crs = CRS_FACTORY.createFromName(code.toUpperCase());
            return new AbstractCRS(crs, Boolean.TRUE.equals(crs.isGeographic()));
        } catch (org.locationtech.proj4j.UnknownAuthorityCodeException e) {
            throw new NoSuchAuthorityCodeException("No code \"" + code + "\" from authority EPSG", e);
        } catch (Proj4jException e) {
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /** The transform from source to target; datum shifts follow proj4j's parameters either way. */
    public static MathTransform findMathTransform(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS, boolean lenient)
            throws FactoryException {
        if (!(sourceCRS instanceof AbstractCRS source) || !(targetCRS instanceof AbstractCRS target)) {
            throw new FactoryException("Unsupported coordinate reference system");
        }
        // lenient is ignored. proj4j builds a transform even without datum-shift parameters,
        // whereas GeoTools with lenient false throws when a needed datum shift is unknown.
        CoordinateTransform transform = TRANSFORM_FACTORY.createTransform(source.getProj4jCRS(), target.getProj4jCRS());
        return (srcPts, srcOff, dstPts, dstOff, numPts) -> {
            for (int i = 0; i < numPts; i++) {
                // Every point takes exactly two slots, whatever the systems' dimension, unlike
                // GeoTools' transforms.
                int s = srcOff + 2 * i, d = dstOff + 2 * i;
                ProjCoordinate in = source.isLatitudeFirst() ? new ProjCoordinate(srcPts[s + 1], srcPts[s]) : new ProjCoordinate(srcPts[s], srcPts[s + 1]);
                ProjCoordinate out = new ProjCoordinate();
                try {
                    transform.transform(in, out);
                } catch (Proj4jException e) {
                    throw new TransformException(e.getMessage(), e);
                }
                dstPts[d] = target.isLatitudeFirst() ? out.y : out.x;
                dstPts[d + 1] = target.isLatitudeFirst() ? out.x : out.y;
            }
        };
    }

    /** The envelope holding the transformed corners of a two-dimensional envelope. */
    public static GeneralBounds transform(MathTransform transform, GeneralBounds envelope) throws TransformException {
        double[] lower = envelope.getLowerCorner(), upper = envelope.getUpperCorner();
        if (lower.length != 2) {
            throw new TransformException("Mismatched dimension: expected 2, got " + lower.length, null);
        }
        // Only the four corners are transformed, so an edge bulging outward can end outside the
        // result; GeoTools also transforms points between the corners.
        double[] corners = { lower[0], lower[1], upper[0], lower[1], lower[0], upper[1], upper[0], upper[1] };
        double[] out = new double[corners.length];
        transform.transform(corners, 0, out, 0, 4);
        double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (int i = 0; i < out.length; i++) {
            min[i % 2] = Math.min(min[i % 2], out[i]);
            max[i % 2] = Math.max(max[i % 2], out[i]);
        }
        return new GeneralBounds(min, max);
    }
}
