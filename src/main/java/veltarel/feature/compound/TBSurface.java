package veltarel.feature.compound;

import java.awt.Shape;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.feature.Compound;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.math.Plane;
import veltarel.math.Real;
import veltarel.spatial.NoGeometryFoundException;
import veltarel.spatial.SlaveLine;
import veltarel.spatial.Spatial;
import veltarel.spatial.SpatialException;
import veltarel.spatial.mdsys.SdoGeom;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.EqualPointsException;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * Class to create surfaces out of borders, islands and holes.
 * 
 */
public class TBSurface extends MasterFeature {

	/**
	 * Stays -1 until create(long) or the loop in createAllCompounds sets the area FID to work on.
	 */
	private long _surfaceFID = -1; // The selected Area-fid
	private JGeometry _geomPolygon = null; // The return Polygon

	/* -------------------------------------------------------------------------------- */
	/* constructors */
	/* -------------------------------------------------------------------------------- */

	/**
	 * Constructor for a surface compound
	 * 
	 * @param compound
	 *            surface compound
	 */
	public TBSurface(Compound compound) {
		super(compound);
	}

	/* -------------------------------------------------------------------------------- */
	/* public (+protected) methods */
	/* -------------------------------------------------------------------------------- */

	@Override
	public void create(long surfaceFID) throws SQLException, VeltarelException,
			NoGeometryFoundException {
		this._surfaceFID = surfaceFID;
		this.createSingleCompound();
	}

	@Override
	public void create() throws SQLException, VeltarelException,
			NoGeometryFoundException {
		this.createAllCompounds();
	}

	/* -------------------------------------------------------------------------------- */
	/* private (+protected) methods */
	/* -------------------------------------------------------------------------------- */

	/**
	 * Creates the surface for a single area
	 * 
	 * @throws SQLException
	 * @throws VeltarelException
	 */
	private void createSingleCompound() throws SQLException, VeltarelException {
		Compound compound = this.getCompound();

		if (!compound.existsSpatialIndex(true)) {
			throw new SpatialException(VeltarelExceptionCode.getErrorMessage(
					VeltarelExceptionCode.NO_VALID_SPATIAL_INDEX, compound
							.getName()));
		}

		this.createSurface();
	}

	/**
	 * Calculates the area of the selected area out of its lines and stores
	 * this area in the area-compound.
	 * 
	 * @throws SQLException
	 * @throws VeltarelException
	 */
	private void createSurface() throws SQLException, VeltarelException {
		this.storePolygon(this.calculatePolygon());
	}

	/**
	 * Calculates the outer ring (CCW) and the inner rings out of the
	 * geometry data and creates a polygon. The outer ring is selected as the
	 * ring that contains all other rings.
	 * 
	 * @return <tt>String[]</tt> single element holding the reason for saving
	 *         null as geometry, or <tt>NO_ERROR</tt>
	 * @throws SQLException
	 * @throws SpatialException
	 */
	private String[] calculatePolygon() throws SQLException, SpatialException {

		// start- and endcoordinates
		JGeometry startPoint, endPoint;

		boolean isLineUsed = false; // Lines already used?
		boolean isSuccessful = true; // Processing successful?
		String reason[] = new String[1]; // Reason for saving null as geometry
		reason[0] = NO_ERROR;

		this._geomPolygon = null; // Reset the return-polygon

		List usedLineFids = new ArrayList(); // Fids of used lines

		ArrayList rings = new ArrayList(); // List with rings (CCW and CW!)
		List ring = new ArrayList(); // Single ring (CCW and CW!)
		List lines = this.getFeatures(this._surfaceFID); // List with selected
															// lines

		if (lines.size() == 0) {
			reason[0] = PropertyFile.MESSAGES.getString("CompoundNoChilds");
			isSuccessful = false;
		}

		// lines forming closed rings
		for (Iterator iter = lines.iterator(); iter.hasNext();) {
			SlaveLine feature = (SlaveLine) iter.next();
			// Passed to getConnectedLines so the line just walked is not found again as its own
			// neighbour.
			long lastFID = feature.getFID(); // The last fetched bar

			isLineUsed = false;

			for (Iterator fidToCheck = usedLineFids.iterator(); fidToCheck
					.hasNext();) {
				// Used FIDs are kept as decimal strings, so each entry is parsed back to a long
				// for the comparison.
				if (feature.getFID() == Long.parseLong(fidToCheck.next()
						.toString())) {
					isLineUsed = true;
					break;
				}
			}
			if (isLineUsed == true)
				continue;

			// The start and end points are built with the same number of ordinates as the line,
			// because isEqualPoints returns false when the dimensions differ.
			startPoint= feature.getLineString().getDimensions()==2?
				new
				JGeometry(feature.getLineString().getFirstPoint()[0],
						feature.getLineString().getFirstPoint()[1], feature.getLineString()
				.getSRID()):new
				JGeometry(feature.getLineString().getFirstPoint()[0],
						feature.getLineString().getFirstPoint()[1],feature.getLineString().getFirstPoint()[2], feature.getLineString()
				.getSRID());
			
			endPoint = feature.getLineString().getDimensions()==2?
					new
					JGeometry(feature.getLineString().getLastPoint()[0],
							feature.getLineString().getLastPoint()[1], feature.getLineString()
					.getSRID()):new
					JGeometry(feature.getLineString().getLastPoint()[0],
							feature.getLineString().getLastPoint()[1],feature.getLineString().getLastPoint()[2], feature.getLineString()
					.getSRID());

			
			// Line starts where it ends, within the tolerance -> closed ring
			if (!isEqualPoints(endPoint, startPoint)) {
				// no island or hole:
				// concatenate all lines into one ring

				if (!checkLineString(feature.getLineString())) {
					isSuccessful = false;
					reason[0] = PropertyFile.MESSAGES.getString("InvalidGeometryFound");
					break;
				}

				// The starting line is marked used so the outer loop does not begin another ring
				// with it.
				usedLineFids.add(Long.toString(feature.getFID()));
				ring.add(feature.getLineString());

				boolean ringClosed = false;

				List ringFids = new ArrayList();

				while (ringClosed == false) {

					// Array that contains the lines that have a point to connect
					// (maybe two => user mistake)
					List nextLines = super.getConnectedLines(lines, endPoint,
							lastFID);

					// A dead end means the chain of lines cannot close. The area is then stored
					// with a null geometry and this reason.
					if (nextLines.isEmpty()) {
						isSuccessful = false;
						reason[0] = PropertyFile.MESSAGES
								.getString("CompoundNotConnected")
								+ lastFID + "!";
						break;
					}

					// More than one line touching the current end point is a branch, so no single
					// ring can be traced through it.
					if (nextLines.size() > 1) {
						isSuccessful = false;
						reason[0] = PropertyFile.MESSAGES
								.getString("CompoundTooManyLines") + lastFID
								+ " !";
						break;
					}

					SlaveLine line = (SlaveLine) nextLines.get(0);
					long nextLineFID = line.getFID();

					boolean feature_already_visited = false;


					// Check whether the next line was already visited in
					// this ring
					for (Iterator iter2 = ringFids.iterator(); iter2.hasNext();) {
						String tempFID = iter2.next().toString();
						if (nextLineFID != Long.parseLong(tempFID)) {
							continue;
						}
						feature_already_visited = true;
						break;
					}
					// A line met again means the walk runs in a circle that never reaches the start.
					if (feature_already_visited) {
						isSuccessful = false;
						reason[0] = PropertyFile.MESSAGES
								.getString("CompoundNotConnected")
								+ nextLineFID + "!";
						break;
					}

					veltarel.spatial.JGeometry tmpLine =  line.getLineString();
					// Marked used before the checks below, so a rejected line is never picked up
					// again by the outer loop.
					usedLineFids.add(Long.toString(nextLineFID));

					if (tmpLine == null) {
						isSuccessful = false;
						break;
					}

					if (!checkLineString(tmpLine)) {
						isSuccessful = false;
						reason[0] = PropertyFile.MESSAGES.getString("InvalidGeometryFound");
						break;
					}


					// Reverse the ordinates of the next line to
					// fit our purposes
					if (isEqualPoints(endPoint, tmpLine.getLastPoint()))
						tmpLine = tmpLine.reverseCurveString();

					// Polygon is closed
					if (isEqualPoints(startPoint, tmpLine.getLastPoint())) {

						// Add last ring to list
						ring.add(tmpLine);
						rings.add(veltarel.spatial.JGeometry.concatenateGeometry(ring,getCompound().getSlaveClass().getTolerance()));
						// The list is reused for the next open chain of lines.
						ring.clear(); // new ring

						ringClosed = true;

					} else {
						ring.add(tmpLine);

						// The end point advances to the far end of the line just appended, and
						// that line becomes lastFID for the next lookup.
						endPoint= tmpLine.getDimensions()==2?
								new
								JGeometry(tmpLine.getLastPoint()[0],
										tmpLine.getLastPoint()[1], tmpLine
										.getSRID()):new
										JGeometry(tmpLine.getLastPoint()[0],
												tmpLine.getLastPoint()[1], tmpLine.getLastPoint()[2],tmpLine
										.getSRID());	
						lastFID = nextLineFID;
						ringFids.add(Long.toString(lastFID));
					}

				}
			} else {

				// Line constitutes closed polygon already => island or inner
				// ring

				if (!checkLineString(feature.getLineString())) {
					isSuccessful = false;
					reason[0] = PropertyFile.MESSAGES.getString("InvalidGeometryFound");
					break;
				} else {
					// A single closed line is taken as a ring of its own, with no concatenation.
					rings.add(feature.getLineString());
				}

				// Closed Polygon added => Mark this line as used
				usedLineFids.add(Long.toString(feature.getFID()));

			}

			// Any failure stops the whole area. _geomPolygon stays null and storePolygon saves
			// null together with reason[0].
			if (isSuccessful == false)
				break;

		}

		// Sort the rings now
		if (isSuccessful == true) {
			// When processing succeeded and lines were present, at least one ring exists, because
			// the first line either forms a ring or causes a failure.
			if (!lines.isEmpty()) {

				// Get the outer ring
				int position = 0;

				JGeometry outerPolygon = null;
				veltarel.spatial.JGeometry outerRing = null;

				int j = 0;
				JGeometry tempRing;
				// firstRing holds the current outer-ring candidate and position holds its index in
				// rings.
				JGeometry firstRing = ((JGeometry) rings.get(0));

				// The outer ring is the ring that contains all the others
				// rings in it.
				for (Iterator i = rings.iterator(); i.hasNext();) {

					tempRing = (JGeometry) i.next();

					// Make linear polygon from ring
					outerPolygon = JGeometry.createLinearPolygon(tempRing
							.getOrdinatesArray(), tempRing.getDimensions(),
							tempRing.getSRID());

					// A ring replaces the candidate when every vertex of the candidate lies inside
					// it. Each ring is tested only against the current candidate.
					if (isRingOuterOne(outerPolygon, firstRing)) {
						firstRing = ((JGeometry) rings.get(j));
						position = j;
					}
					j++;
				}

				// This finds the element at index position, that is, the chosen outer ring.
				int k = 0;
				for (Iterator i = rings.iterator(); i.hasNext();) {
					veltarel.spatial.JGeometry tmpRing = (veltarel.spatial.JGeometry) i.next();

					if (k == position) {
						outerRing = tmpRing;
					}
					k++;
				}

				// Remove outer ring from list
				rings.remove(position);
				// Resize the list
				rings.trimToSize();

						// The outer ring is forced to counter-clockwise order. For 3D rings the
						// test runs on their projection onto the plane through their own
						// ordinates; only the orientation is read, so every vertex is projected
						// whatever its distance from the plane.
						if (outerRing.getDimensions()==2) {
							if (!Spatial.isCCW(outerRing.getOrdinatesArray())) {
								outerRing = outerRing.reverseCurveString();
							}
						}
						else
						{
							double[] oordinates=outerRing.getOrdinatesArray();
							
							if (!Spatial.isCCW(new Plane(oordinates).to2DArray(oordinates,Double.MAX_VALUE,outerRing.getNumPoints()))) {
								outerRing = outerRing.reverseCurveString();
							}
						}

				// Every ring except the outer one becomes a hole.
				veltarel.spatial.JGeometry[] innerRings = new veltarel.spatial.JGeometry[rings.size()];


				int m = 0;
				// Orient the inner rings.

				for (Iterator i = rings.iterator(); i.hasNext();) {
					veltarel.spatial.JGeometry tmpRing = (veltarel.spatial.JGeometry) i.next();

						if (tmpRing.getDimensions()==2) {
							// In 2D, inner rings are made clockwise, the opposite of the outer
							// ring.
							if (Spatial.isCCW(tmpRing.getOrdinatesArray())) {
								tmpRing = tmpRing.reverseCurveString();
							}
						}
						else
						{
							double[] oordinates=tmpRing.getOrdinatesArray();
							double[] outerOrdinates=outerRing.getOrdinatesArray();
							Plane outerPlane=new Plane(outerOrdinates);
							// In 3D an inner ring is made to run against the outer ring on the
							// outer ring's plane.
							if (Spatial.isCCW(outerPlane.to2DArray(oordinates,Double.MAX_VALUE,tmpRing.getNumPoints()))
									== Spatial.isCCW(outerPlane.to2DArray(outerOrdinates,Double.MAX_VALUE,outerRing.getNumPoints()))) {
								tmpRing = tmpRing.reverseCurveString();
							}
						}

					innerRings[m] = tmpRing;
					m++;

				}

				// Generate the complete polygon
				_geomPolygon=outerRing.addHoles(innerRings);				
			}
		}

		return reason;
	}

	/**
	 * Check whether two points are equal after rounding to the tolerance, as
	 * getConnectedLines matches them
	 * 
	 * @param firstPoint
	 *            <tt>{@link JGeometry}</tt> The first point
	 * @param secondPoint
	 *            <tt>{@link JGeometry}</tt> The second point
	 * @return <tt>boolean</tt><ul><li><tt>true</tt> points are the
	 *         same</li><li><tt>false</tt> points are not the same</li></ul>
	 */
	private boolean isEqualPoints(JGeometry firstPoint, JGeometry secondPoint) {

		// Points with a different number of ordinates never count as equal.
		if(firstPoint.getDimensions()!=secondPoint.getDimensions())
			return false;
		
		// Only point geometries are compared. Any other geometry type makes the result false.
		if (firstPoint.getType() == JGeometry.GTYPE_POINT && secondPoint.getType() == JGeometry.GTYPE_POINT) {
				
    		return isEqualPoints(firstPoint, secondPoint.getPoint());

		}

		return false;
	}

	/**
	 * Equality check for ordinates array after rounding to the tolerance
	 * 
	 * @param toCheck
	 *            <tt>{@link JGeometry}</tt> The point to check
	 * @param ordinates
	 *            <tt>double[]</tt> The ordinates to compare with
	 * @return <tt>boolean</tt><ul><li><tt>true</tt> points are equal</li><li><tt>false</tt>
	 *         points are not equal</li></ul>
	 */
	private boolean isEqualPoints(JGeometry toCheck, double[] ordinates) {
		// The array length is taken as the dimension count. For example, a 2D point against {x, y,
		// z} gives false.
		if (toCheck.getDimensions() != ordinates.length)
			return false;

		double[] point=	toCheck.getPoint(); 
		int precision = Real.precision(getCompound().getTolerance());

		for (int j=0;j<point.length;j++)
		{
			if (Real.round(point[j], -precision)!=Real.round(ordinates[j], -precision))
				return false;
		}
		
		return true;
	}

	/**
	 * Validates the calculated polygon and updates the geometry of the current
	 * compound with it
	 * 
	 * @param reason
	 *            single element holding the reason for saving null as geometry
	 * @throws SQLException
	 *             error occured while executing sql queries
	 * @throws ManagementException
	 *             cannot update geometry in db
	 * @throws NumberFormatException
	 * @throws EqualPointsException
	 */
	private void storePolygon(String[] reason) throws SQLException,
			ManagementException, EqualPointsException, NumberFormatException, NoRowInTbInfoFoundException {

		Compound area = this.getCompound();

		// Spatial object used to validate the given geometry
		SdoGeom newSdoGeometry = new SdoGeom();
		// Validation uses the dimension info registered for this compound's table.
		newSdoGeometry.setDiminfoFrom(area.getName());

		if (_geomPolygon != null) {
			
			STRUCT object = JGeometry.store(this._geomPolygon,
					DbConn.getConnection());
			try {
				// The check runs in the database on the stored STRUCT. An invalid polygon is saved
				// as null, and the validation message becomes the reason.
				if (!newSdoGeometry.isValidGeometry(object)) {
					_geomPolygon = null;
					reason[0] = newSdoGeometry.getValidationResult();
				}
			} catch (SQLException se) {
				reason[0] = PropertyFile.MESSAGES
						.getString("InvalidGeometryFound");
				_geomPolygon = null;
				this.save(null, this._surfaceFID, reason[0]);
			}
		}

		try {
			this.save(_geomPolygon, this._surfaceFID, reason[0]);
		} catch (SQLException se) {
			// When a valid polygon cannot be saved, the SQL error goes to the parent via
			// updateParentWithState. When a reason is already set, a null geometry is saved with
			// that reason instead.
			if (_geomPolygon != null) {
				if (NO_ERROR.equalsIgnoreCase(reason[0]))
					area.updateParentWithState(this._surfaceFID, se
							.getMessage());
				else
					this.save(null, this._surfaceFID, reason[0]);

			} else {
				throw se;
			}
		}

	}

	/**
	 * Create geometrie for every compounds in the project
	 * 
	 * @throws SQLException
	 * @throws VeltarelException
	 * @throws NoGeometryFoundException
	 */
	private void createAllCompounds() throws SQLException, VeltarelException,
			NoGeometryFoundException {

		Compound compound = this.getCompound();

		if (!compound.existsSpatialIndex(true)) {
			throw new SpatialException(VeltarelExceptionCode.getErrorMessage(
					VeltarelExceptionCode.NO_VALID_SPATIAL_INDEX, compound
							.getName()));
		}

		// _surfaceFID is overwritten for each FID. calculatePolygon resets _geomPolygon, so no
		// result carries over to the next area.
		List allFIDs = compound.getAllFID();

		// Iterating through all FIDs
		for (Iterator fidIterator = allFIDs.iterator(); fidIterator.hasNext();) {
			_surfaceFID = ((Long) fidIterator.next()).longValue();
			// Starting the calculation of polygons and the adjustment of the
			// data object
			this.createSurface();
		}

	}

	/**
	 * Returns <b>true</b> if all ordinates of <tt>secondRing</tt> lie inside
	 * <tt>firstRing</tt>. For three dimensional rings the ordinates also have
	 * to be on the plane of <tt>firstRing</tt>.
	 * 
	 * @param firstRing
	 *            possible outer ring
	 * @param secondRing
	 *            ring to check
	 * @return <tt>boolean</tt> True if firstRing contains secondRing, false if not
	 */
	private boolean isRingOuterOne(JGeometry firstRing, JGeometry secondRing) {

		double[] tmpOrdinates = secondRing.getOrdinatesArray();
		Shape s;
		// First check if the ring ordinates are two dim
		if (firstRing.getDimensions() == 2) {

			// Create a shape out of the first ring
			s = firstRing.createShape();

			// The ordinates are read as x,y pairs. Each vertex of secondRing must be inside the
			// shape of firstRing.
			for (int i=0;i<tmpOrdinates.length;i+=2) {
				if (!s.contains(tmpOrdinates[i],
						tmpOrdinates[i+1])) {
					return false;
				}
			}

		} else { // 3 Dim ..

			double[] firstRingOrdinates = firstRing.getOrdinatesArray();
			Plane p = new Plane(firstRingOrdinates);
			
			
			double[] tmp2DPoly = p.to2DArray(firstRingOrdinates,Double.MAX_VALUE,firstRing.getNumPoints());
			
			// Generate linear polygon on plane, first ring
			JGeometry tmpJGeom = new JGeometry(firstRing.getType(), firstRing
					.getSRID(), firstRing.getElemInfo(), tmp2DPoly);

			// Generate a shape out of it to process a contains() check
			s = tmpJGeom.createShape();

			double P[] = new double[3];

			for (int i=0;i<tmpOrdinates.length;i+=3) {
				
				P[0] = tmpOrdinates[i];
				P[1] = tmpOrdinates[i + 1];
				P[2] = tmpOrdinates[i + 2];
				

				// Check if the point is situated on the plane
				if (!p.isOn(P, getCompound().getTolerance())) {
					return false;
				} else {
					// point is on plane
					double[] tmp2DPoint = p.to2D(P, getCompound().getTolerance());
					if (!s.contains(tmp2DPoint[0], tmp2DPoint[1])) {
						return false;
					}
				}
			}
		}
		return true;
	}
	/**
	 * Special implementation for a surface compound, storing the area
	 * geometry, its size and the reason for an invalid geometry.
	 */
	@Override
	protected void save(JGeometry jGeo, long currFID, String reason)
			throws VeltarelSqlException, SQLException, EqualPointsException {
		
		String areaName = this.getCompound().getName();
		// The table name comes from the compound name. Values are bound as parameters.
		String areaUpdateQuery = "";
		PreparedStatement areaUpdateStatement;
		double areaSize = 0.0;

		// A null geometry also clears the area column but still stores the reason.
		if (jGeo == null)
			areaUpdateQuery = "update " + areaName
					+ " set geom = null, area = null, invalid_geometry_error = ? where FID = ?";
		else {
			// We need to calculate the area size....
			areaSize = new veltarel.spatial.JGeometry(jGeo).getArea();
			areaUpdateQuery = "update " + areaName
					+ " set geom = ?, area = ?, invalid_geometry_error = ? where FID = ?";
		}

		areaUpdateStatement = DbConn.getConnection().prepareStatement(
				areaUpdateQuery);

		try {
			if (jGeo == null) {
				areaUpdateStatement.setString(1, reason);
				areaUpdateStatement.setLong(2, currFID);
			} else {

				areaUpdateStatement.setObject(1, JGeometry.store(jGeo,DbConn.getConnection()));
				areaUpdateStatement.setDouble(2, areaSize);
				areaUpdateStatement.setString(3, reason);
				areaUpdateStatement.setLong(4, currFID);
			}
			areaUpdateStatement.execute();
		} catch (SQLException sqle) {
			// The SQL error is rethrown together with the query text and the database error code.
			throw new VeltarelSqlException(sqle.getMessage(), areaUpdateQuery,
					sqle.getErrorCode());
		} finally {
			// The statement is closed whether the update succeeds or fails.
			areaUpdateStatement.close();
		}

	}

}
