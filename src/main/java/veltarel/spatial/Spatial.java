/*
 * Geometry arithmetic on flat coordinate arrays, plus spatial operations on feature classes that
 * go through the database. The array methods read x,y pairs or x,y,z triples and close the ring by
 * wrapping the last vertex to the first, so a repeated closing vertex adds a zero term.
 * mergeLineStrings chains SlaveLine geometries by their end points using touches. The query and
 * union methods take geometries from features, run them through SpatialQuery or SdoGeom, and close
 * those helpers before returning.
 */
package veltarel.spatial;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.sql.STRUCT;

import veltarel.feature.FeatureClass;
import veltarel.feature.GeometryFeature;
import veltarel.feature.PolygonFeatureClass;
import veltarel.management.Fid;
import veltarel.spatial.mdsys.SdoGeom;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

/**
 * Static geometry helpers: ring orientation and centroids, line merging, and the spatial
 * queries and unions on surface classes.
 */
public class Spatial {

	/**
	 * True when the ring given as x,y pairs runs counter-clockwise, i.e. its signed area is
	 * positive. The ring is taken as closed, so an open arc of three points gives its sense.
	 */
	public static boolean isCCW(double[] xy) {
		double area = 0.0;
		// Shoelace sum: the unit square (0,0),(1,0),(1,1),(0,1) gives terms 0, 1, 1 and 0, so area
		// is 2 and the ring counts as counter-clockwise. A degenerate ring sums to 0 and gives
		// false.
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			// Wrapping to 0 closes the ring; if the last vertex already repeats the first, that
			// closing term is x0*y0 - x0*y0 = 0.
			int j = (i + 1) % n;
			area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
		}
		return area > 0.0;
	}

	/**
	 * Ray casting: true when the point lies inside the ring given as x,y pairs.
	 */
	public static boolean isPointInside(oracle.spatial.geometry.JGeometry.Point p, double[] ring) {
		boolean inside = false;
		int n = ring.length / 2;
		// j trails i by one vertex and starts at the last one, so each pass tests the edge from
		// vertex j to vertex i.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = ring[2 * i], yi = ring[2 * i + 1];
			double xj = ring[2 * j], yj = ring[2 * j + 1];
			// An edge counts only when it crosses the horizontal line through the point and the
			// crossing lies to its right. The first test ensures yi != yj, so the division never
			// has a zero divisor. A point exactly on an edge may come out either way.
			if ((yi > p.getY()) != (yj > p.getY())
					&& p.getX() < (xj - xi) * (p.getY() - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * Area centroid of the ring given as x,y pairs.
	 */
	public static oracle.spatial.geometry.JGeometry.Point polygonCenterOfMass(double[] ring) {
		double area = 0.0, cx = 0.0, cy = 0.0;
		// A ring of zero area divides by zero below and yields NaN or infinite coordinates.
		int n = ring.length / 2;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			// For the unit square the loop ends with area 2, cx 3 and cy 3, so the centroid is
			// (3/6, 3/6) = (0.5, 0.5). Reversing the ring flips all three sums and gives the same
			// point.
			double cross = ring[2 * i] * ring[2 * j + 1] - ring[2 * j] * ring[2 * i + 1];
			area += cross;
			cx += (ring[2 * i] + ring[2 * j]) * cross;
			cy += (ring[2 * i + 1] + ring[2 * j + 1]) * cross;
		}
		// area holds twice the signed area, so the centroid is the sum divided by 3 * area.
		return new oracle.spatial.geometry.JGeometry.Point(cx / (3.0 * area), cy / (3.0 * area));
	}

	/**
	 * Area centroid of the plane ring given as x,y,z triples, as a 3D point geometry (srid 0).
	 * The ring is cut into a fan of triangles from its first vertex, each weighted by its area
	 * along the ring's normal.
	 */
	public static JGeometry polygonCenterOfMass3d(double[] ring) {
		// The fan needs at least three vertices; with fewer, weight stays 0 and every coordinate
		// is 0/0 = NaN.
		int n = ring.length / 3;
		double[][] cross = new double[n][];
		double nx = 0.0, ny = 0.0, nz = 0.0;
		for (int i = 1; i < n - 1; i++) {
			double ax = ring[3 * i] - ring[0], ay = ring[3 * i + 1] - ring[1], az = ring[3 * i + 2] - ring[2];
			double bx = ring[3 * i + 3] - ring[0], by = ring[3 * i + 4] - ring[1], bz = ring[3 * i + 5] - ring[2];
			// cross[i] is twice the vector area of triangle (0, i, i+1); entries 0 and n-1 stay
			// null and are never read.
			cross[i] = new double[] { ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx };
			// Summed over the fan, these give twice the ring's vector area, a normal scaled by the
			// area.
			nx += cross[i][0];
			ny += cross[i][1];
			nz += cross[i][2];
		}
		double weight = 0.0, x = 0.0, y = 0.0, z = 0.0;
		for (int i = 1; i < n - 1; i++) {
			// Projecting each triangle's vector area onto the total normal gives a signed weight,
			// so triangles that fold back in a concave ring subtract. The common length of the
			// normal cancels in the final division.
			double w = cross[i][0] * nx + cross[i][1] * ny + cross[i][2] * nz;
			weight += w;
			// Each triangle adds its own centroid, the mean of its three vertices, times its
			// weight.
			x += w * (ring[0] + ring[3 * i] + ring[3 * i + 3]) / 3.0;
			y += w * (ring[1] + ring[3 * i + 1] + ring[3 * i + 4]) / 3.0;
			z += w * (ring[2] + ring[3 * i + 2] + ring[3 * i + 5]) / 3.0;
		}
		return new JGeometry(x / weight, y / weight, z / weight, 0);
	}

	/**
	 * Euclidean distance of two 3D points.
	 */
	public static double distance3D(double[] a, double[] b) {
		double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Joins the lines end to end into one line, turning lines round where needed. Two ends join
	 * when they are closer than twice the tolerance, the rule of JGeometry.mergeCurveStrings. Every
	 * joined line is removed from the list, so the lines left over are those that do not connect.
	 * The first line of the list starts the chain.
	 *
	 * @return the joined line, or null for an empty list
	 */
	public static JGeometry mergeLineStrings(List<SlaveLine> lines, double tolerance) {
		if (lines.isEmpty()) {
			return null;
		}
		LinkedList<JGeometry> chain = new LinkedList<JGeometry>();
		// The first line is taken out of the caller's list, so the list must be modifiable even
		// when nothing else joins.
		chain.add(lines.remove(0).getLineString());

		boolean joined = true;
		// Passes repeat until one joins nothing, because a line skipped early in a pass may touch
		// a chain end that a later line in the same pass created.
		while (joined) {
			joined = false;
			for (Iterator<SlaveLine> it = lines.iterator(); it.hasNext();) {
				JGeometry line = it.next().getLineString();
				// Read anew for each candidate because the chain may have grown earlier in this
				// pass.
				double[] start = chain.getFirst().getFirstPoint();
				double[] end = chain.getLast().getLastPoint();
				// The chain's end is tried before its start, and at each end the orientation that
				// needs no reversal comes first, so a line touching both ends is appended at the
				// end.
				if (touches(end, line.getFirstPoint(), tolerance)) {
					chain.addLast(line);
				} else if (touches(end, line.getLastPoint(), tolerance)) {
					chain.addLast(line.reverseCurveString());
				} else if (touches(start, line.getLastPoint(), tolerance)) {
					chain.addFirst(line);
				} else if (touches(start, line.getFirstPoint(), tolerance)) {
					chain.addFirst(line.reverseCurveString());
				} else {
					// A line touching neither chain end stays in the list, either for a later pass
					// or for the caller.
					continue;
				}
				it.remove();
				joined = true;
			}
		}
		// The pieces go to concatenateGeometry in chain order from start to end, with the same
		// tolerance.
		return JGeometry.concatenateGeometry(chain, tolerance);
	}

	private static boolean touches(double[] a, double[] b, double tolerance) {
		double d = 0.0;
		// Compares only the coordinates both points have, so a 2D point and a 3D point are matched
		// on x and y.
		for (int i = 0; i < a.length && i < b.length; i++) {
			d += (a[i] - b[i]) * (a[i] - b[i]);
		}
		// Comparing squared values saves the square root: with tolerance 0.01 the ends must be
		// closer than 0.02, that is d < 0.0004.
		return d < 4 * tolerance * tolerance;
	}

	/**
	 * FIDs (Long) of the features of fc whose geometry relates to geom under the SDO_RELATE mask,
	 * e.g. "TOUCH+INSIDE".
	 */
	public static ArrayList getRelatedFeatures(FeatureClass fc, JGeometry geom, String mask)
			throws SQLException, VeltarelException {
		SpatialQuery query = new SpatialQuery();
		query.setMask(mask);
		query.execute(fc.getName(), JGeometry.store(geom, DbConn.getConnection()));
		query.close();
		return query.getColumnValues("FID");
	}

	/**
	 * SDO_UNION of the surface fid of fc and geom, under the diminfo (and so the tolerance) of fc.
	 */
	public static STRUCT unionSurfacesWithTolerance(PolygonFeatureClass fc, long fid, STRUCT geom)
			throws SQLException, VeltarelException {
		STRUCT surface = ((GeometryFeature) fc.getFeature(fid)).getRawGeometry();
		SdoGeom sdoGeom = new SdoGeom();
		try {
			// Loading fc's diminfo before sdoUnion makes the union use fc's tolerance, and the
			// finally closes sdoGeom even when the union throws.
			sdoGeom.setDiminfoFrom(fc.getName());
			return (STRUCT) sdoGeom.sdoUnion(surface, geom);
		} finally {
			sdoGeom.close();
		}
	}

	/**
	 * Union of the surfaces with these FIDs, under the diminfo of the class of the first surface
	 * that has a geometry. With cleanUp the union is cleaned up with that class's tolerance and
	 * rounded to precision decimals.
	 *
	 * @return the union, or null when no surface has a geometry
	 */
	public static STRUCT constructFromSurfaces(long[] fids, boolean cleanUp, int precision)
			throws SQLException, VeltarelException {
		STRUCT union = null;
		FeatureClass fc = null;
		SdoGeom sdoGeom = new SdoGeom();
		try {
			for (int i = 0; i < fids.length; i++) {
				// Each FID finds its own class, so surfaces of different classes can be mixed. All
				// of them are united under the diminfo of the class that supplied the first
				// geometry.
				FeatureClass surfaceClass = (FeatureClass) new Fid(fids[i]).getFeatureClass();
				STRUCT surface = ((GeometryFeature) surfaceClass.getFeature(fids[i])).getRawGeometry();
				// Features without a geometry are skipped; if all are, union stays null and no
				// cleanup runs.
				if (surface == null) {
					continue;
				}
				// The first geometry only seeds the union, and no SDO call happens until a second
				// one arrives. A single surface therefore comes back unchanged unless cleanUp is
				// set.
				if (union == null) {
					fc = surfaceClass;
					sdoGeom.setDiminfoFrom(fc.getName());
					union = surface;
				} else {
					union = (STRUCT) sdoGeom.sdoUnion(union, surface);
				}
			}
		} finally {
			sdoGeom.close();
		}
		// fc is never null here, because it is set together with the first non-null union.
		if (union != null && cleanUp) {
			JGeometry geom = new JGeometry(JGeometry.load(union)).cleanUp(fc.getTolerance(), precision);
			union = JGeometry.store(geom, DbConn.getConnection());
		}
		return union;
	}
}
