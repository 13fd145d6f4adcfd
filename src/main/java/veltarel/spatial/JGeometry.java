package veltarel.spatial;

import java.awt.geom.Point2D;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.sql.STRUCT;

import veltarel.math.Plane;
import veltarel.math.TBMath;
import veltarel.math.Vector2d;
import veltarel.math.Vector3d;
import veltarel.util.AngleUnit;
import veltarel.util.DbConn;
import veltarel.util.Direction;
import veltarel.util.EqualPointsException;
import veltarel.util.TBPoint;

/**
 * Extends Oracle's JGeometry with its own bare geometry type in _gType (2 line, 3 polygon, 6
 * multiline, 7 multipolygon), and all segment methods read that value. Geometries are turned into
 * lists of rings, each ring a list of segments: ArcSegment and StraightSegment in 2D, two-point
 * JGeometry lines in 3D. They are rebuilt from those lists through getElementInfo and
 * getOrdinateArrayForAllSegments.
 */
public class JGeometry extends oracle.spatial.geometry.JGeometry 
    {
    private static final long serialVersionUID = -1293226159531775260L;
    
    /**
     * Bare geometry type set only for non-point geometries. Points and multipoints keep 0.
     */
    private int     _gType = 0;
    private boolean _hasPseudoTriplet = false;
    /**
     * Copied only for non-point geometries and stays 0 for points. Methods building results from
     * _srid use it instead of getSRID.
     */
    private int _srid = 0;
    
    public JGeometry (oracle.spatial.geometry.JGeometry geom)
        {
        // A 2D geometry passes its bare type. Otherwise 3000 is added so the rebuilt object is
        // declared three-dimensional.
        super ((geom.getDimensions() == 2 ? geom.getType() : geom.getType()+3000),
               geom.getSRID(),
               geom.getElemInfo(),
               geom.getOrdinatesArray());               
        
        if (!geom.isPoint() && !geom.isMultiPoint())
            {                                
            _gType = geom.getType();   
            _srid = geom.getSRID();     
            if (!isMultiPoint())
                {
                // Must run before any getSegments call, since that decides whether the last
                // triplet is dropped.
                _hasPseudoTriplet = hasElementPseudoTriplet(geom.getElemInfo(), geom.getOrdinatesArray());
                }
            }
        }
    /**
     * Point constructors leave _gType at 0, so type-driven methods treat these objects as none of
     * the handled types.
     */
    public JGeometry (double x, double y, int srid ){super(x,y,srid);}
    public JGeometry (double x, double y, double z, int srid ){super(x,y,z,srid);}

    /**
     * Reverses only the first ring of this geometry.
     */
    public JGeometry reverseCurveString ()
        {
        JGeometry                         jGeom   = this;
        List<List<Object>>                listSeg = new ArrayList<List<Object>>();
        listSeg.add (reverseSegments());
        if (getDimensions() == 2)
            {
            jGeom= new JGeometry (new oracle.spatial.geometry.JGeometry (getGType(), getSRID(),
                                                                         getElementInfo (listSeg),
                                                                         getOrdinateArrayForAllSegments (listSeg)));
            }
        else
            {
            int type  = getGType();
            // 3000 is added so the rebuilt geometry keeps three dimensions.
            if (type < 3000) type += 3000;
            jGeom= new JGeometry (new oracle.spatial.geometry.JGeometry (type, getSRID(),
                                                                         getElementInfo (listSeg),
                                                                         getOrdinateArrayForAllSegments (listSeg)));
            }//end if
        return (jGeom);
        }
    
    /**
     * Merges left to right, each result feeding the next merge. A single element is returned as
     * the same instance, and an empty list gives null.
     */
    public static JGeometry concatenateGeometry (List<JGeometry> listGeom,
                                                 double       dTolerance)
        {
        JGeometry                         jGeom   = null;
        if (listGeom.size() == 0)
            {
            jGeom   = null;
            }
        else if (listGeom.size() == 1)
            {
            jGeom = listGeom.get(0);
            }
        else
            {
            JGeometry jGTemp = (listGeom.get(0)).mergeCurveStrings (listGeom.get(1), dTolerance);
            for (int i = 2; i < listGeom.size(); i++)
                {
                jGTemp = (new JGeometry (jGTemp)).mergeCurveStrings (listGeom.get(i), dTolerance);
                }
            jGeom = new JGeometry (jGTemp);
            }
        return (jGeom);
        }
    
    /**
     * Joins when this line's last point and jGeom's first point are closer than twice the
     * tolerance. Otherwise a copy of this geometry is returned unchanged. Only the first ring of
     * each is used.
     */
    public JGeometry mergeCurveStrings (JGeometry jGeom,
                                        double    dTolerance)
        {
        JGeometry jGResult = new JGeometry(this);
        boolean bExtremityStuck;
        if (jGeom.getDimensions() == 2)
            {
            JCircle jCircle = new JCircle (getLastPoint()[0], getLastPoint()[1], 2*dTolerance);
            bExtremityStuck =  jCircle.isIn(new JPoint (jGeom.getFirstPoint()[0],jGeom.getFirstPoint()[1]));
            }              
        else
            {
            // Squared distance compared with (2·tolerance)², so no square root is needed.
            bExtremityStuck = (getLastPoint()[0]-jGeom.getFirstPoint()[0])*(getLastPoint()[0]-jGeom.getFirstPoint()[0]) + 
                              (getLastPoint()[1]-jGeom.getFirstPoint()[1])*(getLastPoint()[1]-jGeom.getFirstPoint()[1]) +
                              (getLastPoint()[2]-jGeom.getFirstPoint()[2])*(getLastPoint()[2]-jGeom.getFirstPoint()[2])
                              <
                              4*dTolerance*dTolerance;                                  
            }//end if
        if (bExtremityStuck)
            {
            List<Object> list3DSeg  = ((ArrayList)getSegments().get(0));
            ArrayList    listPart = (ArrayList)jGeom.getSegments().get(0);
            List<List<Object>> listSeg = new ArrayList<List<Object>>();
            // jGeom's first point is not written to the ordinates. Only end points of appended
            // segments are, so this line's last point stays as the joint.
            list3DSeg.addAll(listPart);
            listSeg.add (list3DSeg);
            if (getDimensions() == 2)
                {
                jGResult= new JGeometry (new oracle.spatial.geometry.JGeometry (getGType(), getSRID(),
                                                                                getElementInfo (listSeg),
                                                                                getOrdinateArrayForAllSegments (listSeg)));
                }
            else
                {
                int type  = getGType();
                if (type < 3000) type += 3000;
                jGResult= new JGeometry (new oracle.spatial.geometry.JGeometry (type, getSRID(),
                                                                                getElementInfo (listSeg),
                                                                                getOrdinateArrayForAllSegments (listSeg)));
                }//end if
            }//end if
        return (jGResult);
        }


    /**
     * With bWithPurge, drops the last triplet and lowers the compound header's sub-element count,
     * so {1,4,3, 1,2,1, 5,2,2, 9,2,1} becomes {1,4,2, 1,2,1, 5,2,2}. Without it, returns a copy of
     * the element info.
     */
    private int[] cloneAndPurgeElementInfo (oracle.spatial.geometry.JGeometry geom, boolean bWithPurge)
        {
        int[] tabNElemInfo;
        if (bWithPurge)
            {
            // When only one sub-element would remain, the header is dropped and that sub-element's
            // triplet is returned at offset 1.
            if (geom.getElemInfo()[2] - 1 == 1)
                tabNElemInfo = new int[] {1,2,geom.getElemInfo()[5]};
            else
            {
            tabNElemInfo = new int[geom.getElemInfo().length - 3];
            System.arraycopy(geom.getElemInfo(), 0, tabNElemInfo, 0, geom.getElemInfo().length - 3);
                                
            tabNElemInfo[2]--;
            }//end ifelse
            }
        else
            {
            tabNElemInfo = geom.getElemInfo().clone();
            }//end if       
        return tabNElemInfo;
        }//endmethod
    
    /**
     * Only lines and polygons are handled, and anything else is returned as is. Only the first
     * ring of each inner geometry is used, and the result is a 2003 or 3003 polygon.
     */
    public oracle.spatial.geometry.JGeometry addHoles(oracle.spatial.geometry.JGeometry[] tabInnerRing)
        {
        if ( getGType() != 2 && getGType() != 3 ) return this;
        ArrayList<List<Object>> listSeg = new ArrayList<List<Object>>();
        
        listSeg.add (getSegments().get(0));        
        for (int i = 0; i < tabInnerRing.length; i++)
            listSeg.add(new JGeometry (tabInnerRing[i]).getSegments().get(0));
        
        int [] tabNElemInfo;
        if (getGType() == 2)
            {
            // Briefly sets this instance to polygon so getElementInfo marks the first ring
            // exterior and the rest inner. The old value is restored only if getElementInfo
            // returns normally.
            setGType(3);
            tabNElemInfo = getElementInfo (listSeg);
            setGType(2);
            }
        else
            {
            tabNElemInfo = getElementInfo (listSeg);
            }//end if
        return new oracle.spatial.geometry.JGeometry (getDimensions() == 2 ? 2003 : 3003, _srid,
                                                                                         tabNElemInfo, getOrdinateArrayForAllSegments (listSeg));
        }

    
    
    
    
    
    /**
     * True only for a compound line whose last triplet leaves at most one 2D point (two ordinates)
     * from its offset, so it cannot open a segment. Offset 5 with 6 ordinates gives 6 < 7, which
     * is true. With 8 ordinates it is false.
     */
    private boolean hasElementPseudoTriplet (int[] tabElemInfo, double[] tabOrdinates)
        {
        boolean bPseudoTriplet = false;
        if (tabElemInfo[1] == 4) // case 1 element + pseudo triplet or more
            // We can not be 100% sure that the pseudo tiplet exists or not on the ordinates
            // but we can make a safe assumption if the length of ordinates is not equal to the totalnumber elements
                bPseudoTriplet =  tabOrdinates.length < (tabElemInfo[tabElemInfo.length-3] + 2);
        //   ^------- length of ordinate array    = (number of ordinates in previous case) + 2, (new offset + 1)
        
        return bPseudoTriplet;
        }//end method
	
    
    /**
     * Only polygons and multipolygons are handled. Other types return this instance.
     */
    public JGeometry removeHoles()
	{
	if (getGType() != 3 && getGType() != 7) return this;
	ArrayList<List<Object>> listSeg   = new ArrayList<List<Object>>();
	List<List<Object>> list2DPolygons = getSegments();
	int[] tabElemInfo = getElemInfo();
	
	// j counts rings as getSegments lists them. Compound sub-element triplets (etype 2) match
	// neither branch and do not advance j.
	for (int i = 1, j = 0; i < tabElemInfo.length; i+=3)
            {
            if (tabElemInfo[i] == 1003 || tabElemInfo[i] == 1005) // External ring
                {
                listSeg.add (list2DPolygons.get(j++));				
                }
            else if (tabElemInfo[i] == 2003 || tabElemInfo[i] == 2005) // Inner ring
                {
                // Inner rings are skipped
                j ++;
                }//end if
            }//end for
	return new JGeometry (new oracle.spatial.geometry.JGeometry (getDimensions() * 1000 + _gType, _srid, getElementInfo (listSeg), getOrdinateArrayForAllSegments (listSeg)));
	}//end method
	
	
    public JGeometry linearize(double dTolerance)
        {
        JGeometry geom = this;
        if (hasCircularArcs())
            {
            oracle.spatial.geometry.JGeometry geomResult = null;
            List<List<Object>> listRings = getSegments();                          //Gets all polygon rings
            for(int i = 0; i < listRings.size(); i ++)                             //Loop for all rings
                {
                ArrayList<Object> listSegs = (ArrayList<Object>)listRings.get(i); //Gets the iest ring
                List<Object> listTempSegments = new ArrayList<Object>();          //Creates a temp list used to store linarized segments
                    
                for(int j = 0; j < listSegs.size(); j++)                      //Loops over the segments of the ring
                    {
                    Object obj = listSegs.get(j);
                    if (obj instanceof ArcSegment)
                        {
                        ArcSegment arc = (ArcSegment)obj;
                        double[] tabArc = computeTBArc (new double[] {arc.getStartPoint().getX(), arc.getStartPoint().getY(),  
                                                                      arc.getMidPoint().getX(), arc.getMidPoint().getY(),  
                                                                      arc.getEndPoint().getX(), arc.getEndPoint().getY()});
                        // computeTBArc returns null in 3D or when the arc cannot be computed, and
                        // such arcs are replaced too. tabArc[4] is the arc's sagitta.
                        if (null == tabArc || tabArc[4] <= dTolerance)  //An arc is replaced by two straight segments if it's flatness is less then tolerance
                            {
                            // The two straight segments reuse the arc's three points, so the
                            // ordinate array read at the end still matches. Only the element info
                            // changes.
                            obj = new StraightSegment(arc.getStartPoint(),arc.getMidPoint());
                            listTempSegments.add(obj);
                            obj = new StraightSegment(arc.getMidPoint(),arc.getEndPoint());
                            listTempSegments.add(obj);
                            }
                        else
                            {
                            listTempSegments.add(obj);
                            }
                        }//end if ArcSegment
                    else
                        {
                        listTempSegments.add(obj);
                        }//end if                       
                    }//end for                
                listRings.set(i, listTempSegments);                  //Modifies the ring instance after linearisation
                }//end for
            
            //Build the new elements array
            int[] nelemarcs = getElementInfo (listRings);
            //Creates the new geometry
            geom = new JGeometry (new oracle.spatial.geometry.JGeometry (getDimensions() * 1000 + getGType(), _srid, nelemarcs, getOrdinatesArray()));
            }//end if
        return (geom);
        }
                       
    
    
    /**
     * Rewrites the computeArc result. [3] becomes the swept angle, [4] the sagitta 2r·sin²(θ/4),
     * and [5] the arc length θ·r. For r=10 and θ=π/2: sagitta 2.93, length 15.71.
     */
    private double[] computeTBArc(double[] pointArray)
        {
        if (getDimensions() > 2)
            {
            return null;
            }
        double arc[] = computeArc(pointArray[0], pointArray[1],pointArray[2], pointArray[3],pointArray[4],pointArray[5]);
        if (null == arc)
            {
            return arc;
            }
        // The sweep runs from start to end in the arc's own sense, wrapped into [0, 2π).
        arc[3] = (Spatial.isCCW(pointArray) ? arc[5] - arc[3] : arc[3] - arc[5]);
        if (arc[3] < 0) arc[3] += 2*Math.PI;
        arc[4] = 2 * arc[2] * Math.pow(Math.sin(arc[3]/4), 2);
        arc[5] = arc[3] * arc[2] ;
        return arc;    
        }
    
    
    /**
     * Returns a set of segments representing the geometry elements and sub-elements.
     * In case of a multipolygon, returns a list of List of segments
     */
    public List<List<Object>> getSegments ()
        {
        /*--- Index in ElemInfo array ---*/
        List<List<Object>> tabListResult  = new ArrayList<List<Object>>();
        // With a pseudo triplet the trailing triplet is dropped first, so it never becomes an
        // empty sub-element.
        int[]          tabElemInfo   = cloneAndPurgeElementInfo (this, _hasPseudoTriplet);
        
        if (getGType() == 3 || getGType() == 7 || getGType() == 6) // Polygon, Multipolygon or Multiline
            {
            // Example {1,1005,2, 1,2,1, 5,2,2, 11,2003,1}. At i=1 the compound ring has 2
            // sub-elements, its bound is tabElemInfo[9]=11, and {1,2,1,5,2,2} is copied. i then
            // moves to 10 for the simple inner ring, whose bound is the ordinate count.
            for (int i = 1, j = -1; i < tabElemInfo.length; i += 3)
                {
                if (tabElemInfo[i] == 1005 || tabElemInfo[i] == 2005 || tabElemInfo[i] == 4) // Compound ring or line
                    {
                    // For a compound ring the second value of the header triplet is the number of
                    // sub-element triplets that follow it.
                    int nSubElements = tabElemInfo[i+1];
                    int                nMaxOffset = 0;
                    // The offset of the next ring's header sits 3·n+2 after i. When no next ring
                    // exists, the ordinate count bounds this ring.
                    if (i + nSubElements * 3 + 3 < tabElemInfo.length)
                        nMaxOffset = tabElemInfo[i + nSubElements * 3 + 2];
                    else 
                        nMaxOffset = getOrdinatesArray().length;
                    int[]              rgElemInfo       = new int[nSubElements * 3];                  
                    System.arraycopy(tabElemInfo, i + 2, rgElemInfo, 0, nSubElements * 3);
                    tabListResult.add(getSegmentsOfRing(rgElemInfo, nMaxOffset));
                    // Skips the sub-element triplets. The loop's own +3 then lands on the next
                    // ring's etype.
                    i += nSubElements * 3;
                    }
                else if (tabElemInfo[i] == 1003 || tabElemInfo[i] == 2003 || tabElemInfo[i] == 2) // Simple ring or line
                    {
                    int nMaxOffset = 0;
                    // For a simple ring the next triplet's offset, at i+2, marks where this ring
                    // ends.
                    if (i + 2 < tabElemInfo.length)
                        {
                        nMaxOffset = tabElemInfo[i + 2];
                        }
                    else
                        {
                        nMaxOffset = getOrdinatesArray().length;
                        }
                    int[] rgElemInfo = new int[3];
                    System.arraycopy(tabElemInfo, i - 1, rgElemInfo, 0, 3);
                    tabListResult.add(getSegmentsOfRing(rgElemInfo, nMaxOffset));
                    }//end if
                }//end for
            }
        else if (getGType() == 2) // LineString
            {
            // A compound line (etype 4) loses its header, and only its sub-elements are read. The
            // bound -1 never equals the non-negative values it is compared with in
            // getSegmentsOfRing.
            if (tabElemInfo[1] == 4)

                {
                int[] rgElemInfo = new int[tabElemInfo.length - 3];                    
                System.arraycopy(tabElemInfo, 3, rgElemInfo, 0, tabElemInfo.length - 3);
                tabListResult.add(getSegmentsOfRing(rgElemInfo,-1));  
                }
            else
                {
                tabListResult.add(getSegmentsOfRing(tabElemInfo,-1));
                }//end if

            }//end if
        return tabListResult;
        }//end method
    
    /**
     * Do not use this method directly, as no bounds control is done ! Use getSegments() instead of.
     * This method returns all the segments of a ring
     * @parameter the element info of the ring.
     * @parameter the maximum offset to reach in order to control that we stay in the current ring.
     */
    private List<Object> getSegmentsOfRing(int[] rgElemInfo, int nMaxOffset)
        {
        List<Object> listRingsSeg = new ArrayList<Object>(); //The list of all segments in the ring
        
        // Each triplet is offset (1-based), etype, interpretation. Interpretation 1 is straight, 2
        // is arc, 3 is a rectangle given by two corners.
        for (int i = 0; i < rgElemInfo.length; i += 3)
            {
            
            if (nMaxOffset == (i + 1))
                {
                break;
                }//end if
            
            int nMaxIndex = 0;
            // maxIndex is useful only for polygons
            if (rgElemInfo[i + 2] == Segment.SEGMENT_TYPE_ARC)
                {                                     
                // The next triplet's 1-based offset marks the last point of this run, which is
                // shared with the next sub-element.
                if (i + 3 < rgElemInfo.length)
                    {
                    nMaxIndex = rgElemInfo[i + 3];
                    }
                
                int nStartIndex = rgElemInfo[i] - 1; // Oracle counts start from 1
                // Consecutive arcs share end and start, so each new arc advances four ordinates.
                // With offsets 1 and 9, arcs are read at j=0 and j=4, and j=8 stops on the shared
                // point.
                for (int j = nStartIndex; j < (nMaxIndex == 0 ? getOrdinatesArray().length : nMaxIndex); j += 4)
                    {
                    if (j + 2 == getOrdinatesArray().length)
                        {                                                          // Warning the last ring
                        break;
                        }//end if
                    // j is 0-based and nMaxIndex is 1-based, so equality means j sits on the first
                    // point of the next sub-element.
                    if (j + 1 == nMaxIndex)
                        {                                                          // Jump triplelet for polygons
                        break;
                        }//end if
                    if (j + 3 == nMaxOffset)
                        {                                                          // Do not process new ring
                        break;
                        }//end if
                    // Reads six ordinates from j as x,y pairs, so arcs are built in 2D whatever
                    // the dimension.
                    ArcSegment segment = new ArcSegment(new JPoint(getOrdinatesArray()[j],getOrdinatesArray()[j + 1]),
                                                        new JPoint(getOrdinatesArray()[j + 2],getOrdinatesArray()[j + 3]),
                                                        new JPoint(getOrdinatesArray()[j + 4],getOrdinatesArray()[j + 5]));
                    listRingsSeg.add(segment);
                    }// end for
                }
            else if (rgElemInfo[i + 2] == Segment.SEGMENT_TYPE_STRAIGHT)  
                {           
                   if (i + 3 < rgElemInfo.length)
                       {
                       nMaxIndex = rgElemInfo[i + 3];
                       }
                   int nStartIndex = rgElemInfo[i] - 1; // Oracle counts start from 1
                   int nDimension = getDimensions();
                   // Straight runs advance one point per segment. A segment spans j to j +
                   // 2·nDimension - 1.
                   for (int j = nStartIndex; j < (nMaxIndex == 0 ? getOrdinatesArray().length : nMaxIndex); j += nDimension)
                       {
                       // Stops on the last point, which starts no segment.
                       if (j + nDimension == getOrdinatesArray().length)
                           { // Warning the last ring
                           break;
                           }//end if
                       if (j + 1 == nMaxIndex)
                           { // Jump triplelet for polygons
                           break;
                           }//end if
                       if (nMaxOffset == j + nDimension + 1)
                           { // Stay in current ring
                           break;
                           }//end if
                       if (nDimension == 2)
                           {
                           StraightSegment segment = new StraightSegment(new JPoint(getOrdinatesArray()[j],getOrdinatesArray()[j + 1]),
                                                                         new JPoint(getOrdinatesArray()[j + 2], getOrdinatesArray()[j + 3]));
                           listRingsSeg.add(segment);
                           }
                       else
                           {                                                            //IN 3D
                           // In 3D each segment becomes a two-point linear JGeometry instead of a
                           // StraightSegment. Code reading 3D rings checks for JGeometry.
                           double[] coords = new double[2 * nDimension];
                           for (int c = 0; c < 2 * nDimension; c++)
                               {
                               coords[c] = getOrdinatesArray()[j + c];
                               }//end for
                           JGeometry jGeom = new JGeometry (oracle.spatial.geometry.JGeometry.createLinearLineString (coords, nDimension, getSRID()));
                           listRingsSeg.add (jGeom);
                           }//end if
                       }// end for
                   }
            else if (rgElemInfo[i+2] == 3) // RECTANGLE
                {                     
                int nStartIndex = rgElemInfo[i] - 1; // Oracle counts start from 1
                double[] ordinates = getOrdinatesArray();
                // Corners are built from lower-left (x0,y0) and upper-right (x1,y1): pt (x0,y0),
                // pt1 (x1,y0), pt2 (x1,y1), pt3 (x0,y1).
                JPoint pt   = new JPoint (ordinates[nStartIndex],
                                         ordinates[nStartIndex+1]);
                JPoint pt1  = new JPoint (ordinates[nStartIndex+2],
                                         ordinates[nStartIndex+1]);
                JPoint pt2  = new JPoint (ordinates[nStartIndex+2],
                                        ordinates[nStartIndex+3]);
                JPoint pt3  = new JPoint (ordinates[nStartIndex],
                                        ordinates[nStartIndex+3]);
                // An exterior rectangle is walked counterclockwise and any other one clockwise,
                // following the Oracle ring orientation rule.
                if (rgElemInfo[i+1] == 1003)// External ring
                        {
                        listRingsSeg.add (new StraightSegment (pt, pt1));
                        listRingsSeg.add (new StraightSegment (pt1, pt2));
                        listRingsSeg.add (new StraightSegment (pt2, pt3));
                        listRingsSeg.add (new StraightSegment (pt3, pt));
                        }
                    else
                        {
                        listRingsSeg.add (new StraightSegment (pt, pt3));
                        listRingsSeg.add (new StraightSegment (pt3, pt2));
                        listRingsSeg.add (new StraightSegment (pt2, pt1));
                        listRingsSeg.add (new StraightSegment (pt1, pt));
                        }
                }//end if
            }//end for
        return listRingsSeg;
        }//end method


        
    /**
     * Rebuilds element info from ring lists and reads getGType. Callers change _gType beforehand
     * when they need another layout.
     */
    private int[] getElementInfo (List<List<Object>> listSeg)
        {
        int[] rgElemInfo = null;

        // One-element array used as an in/out offset shared across rings by getElementInfoRing.
        int rgStartIndex[] = {1}; // Oracle geometries starts at index = 1
        
        if (getGType() == 3 || getGType() == 7) // Polygon or Multipolygon
            {
            int nMaxOffset = 1; // Oracle geometries starts at index = 1
            for (int i = 0; i < listSeg.size(); i ++) // For all polygons
                {
                int[] tempElem = getElementInfoRing ((ArrayList<Object>)listSeg.get(i), rgStartIndex);
                // A single triplet means every segment of the ring is of one class, so it is
                // written as a simple ring. Mixed rings get a compound header.
                if (tempElem.length == 3) // One elem compound (one single straight segment or arc) : no polygon declaration
                    {
                    tempElem[0] = (i == 0 ? 1 : nMaxOffset);
                    tempElem[1] = 1003; // Exterior ring
                    // Reverse ring is in clockwise if needed
                    if ((i != 0) && getGType() == 7)
                        {
                        // In a multipolygon a later ring is a hole only if it is clockwise. A
                        // counterclockwise ring starts another polygon.
                        if (!Spatial.isCCW(getOrdinateArrayForRingSegments ((ArrayList<Object>)listSeg.get(i))))
                            {
                            tempElem[1] = 2003; // Inner ring
                            }//end if
                        }// Polygon
                    else if ((i != 0) && getGType() == 3)
                        {
                        // In a single polygon every ring after the first is a hole.
                        tempElem[1] = 2003; // Inner ring
                        }//end if
                    }
                else // At least more than one segment in ring
                    {
                    int compElem1[] = new int[tempElem.length+3];
                    compElem1[0] = (i == 0 ? 1 : nMaxOffset);
                    compElem1[1] = 1005; // Polygon
                    // Reverse ring is in clockwise if needed
                    if ((i != 0) && getGType() == 7)
                        {
                        if (!Spatial.isCCW(getOrdinateArrayForRingSegments ((ArrayList<Object>)listSeg.get(i))))
                            {
                            compElem1[1] = 2005; // Inner ring
                            }//end if
                        }// Polygon
                    else if ((i != 0) && getGType() == 3)
                        {
                        compElem1[1] = 2005; // Inner ring
                        }//end if
                    // Straight then arc gives sub-elements {1,2,1, 5,2,2} and the header
                    // {1,1005,2}.
                    compElem1[2] = tempElem.length/3; // Num elementary compound objects
                    System.arraycopy(tempElem, 0, compElem1, 3, tempElem.length);
                    tempElem = compElem1.clone();
                    }//end if
                // Offset at which the next ring's first ordinate starts, as advanced by
                // getElementInfoRing.
                nMaxOffset = rgStartIndex[0];
                
                if (i == 0)
                    {
                    rgElemInfo = tempElem.clone();
                    }
                else
                    {
                    int[] tmp = new int[rgElemInfo.length + tempElem.length];
                    System.arraycopy(rgElemInfo, 0, tmp, 0, rgElemInfo.length);
                    System.arraycopy(tempElem, 0, tmp, rgElemInfo.length, tempElem.length);
                    rgElemInfo = tmp.clone();
                    }//end if
                }
            }//end if
        else
            {
            if (getGType() == 2 || getGType() == 6) // Line or Multiline
                {
                rgElemInfo = new int[0];
                for (int i = 0; i < listSeg.size(); i ++) // For all lines
                {
                int[] tmpElinfo = getElementInfoRing((ArrayList<Object>)listSeg.get(i),rgStartIndex);
                // A line with mixed runs is wrapped in a compound line header {offset,4,n}, which
                // getSegments removes again when reading.
                if (tmpElinfo.length > 3)
                    {
                    // Single one contiguous object
                    int[]  tmpElinfoCompound = new int[tmpElinfo.length + 3];
                    System.arraycopy(tmpElinfo, 0, tmpElinfoCompound, 3, tmpElinfo.length);
                    tmpElinfoCompound[0] = tmpElinfo[0];
                    tmpElinfoCompound[1] = 4;
                    tmpElinfoCompound[2] = tmpElinfo.length / 3;
                    tmpElinfo = tmpElinfoCompound;
                    }//end if
                int[] tmp = new int[rgElemInfo.length + tmpElinfo.length];
                System.arraycopy(rgElemInfo, 0, tmp, 0, rgElemInfo.length);
                System.arraycopy(tmpElinfo, 0, tmp, rgElemInfo.length, tmpElinfo.length);
                rgElemInfo = tmp;
                }//end for
                }//end if
            }//end if
        return rgElemInfo;
        }//end method
    
    private double[] getOrdinateArrayForAllSegments (List<List<Object>> tabSegList)
        {
        // Stays null for an empty ring list.
        double[] tabOrdinates = null;
        for (int i = 0; i < tabSegList.size(); i ++)
            {
            double[] tabOrdinatesRing = getOrdinateArrayForRingSegments ((ArrayList<Object>)tabSegList.get(i));

            if (i == 0)
                {
                tabOrdinates = new double[tabOrdinatesRing.length];
                System.arraycopy(tabOrdinatesRing, 0, tabOrdinates, 0, tabOrdinatesRing.length);
                }
            else
                {
                double[] tmp = new double[tabOrdinates.length + tabOrdinatesRing.length];
                System.arraycopy(tabOrdinates, 0, tmp, 0, tabOrdinates.length);
                System.arraycopy(tabOrdinatesRing, 0, tmp, tabOrdinates.length, tabOrdinatesRing.length);
                tabOrdinates = tmp.clone();
                }//end if
            }// end for
        return tabOrdinates;
        }
    
    /**
     * Only the first segment writes its start point. Later ones write the points after it, so each
     * shared vertex appears once and consecutive segments must be connected.
     */
    private double[] getOrdinateArrayForRingSegments (List<Object> listSeg)
        {
        double[] tabOrdinates = new double[0];
        for (int i = 0; i < listSeg.size(); i ++)
            {
            Object obj = listSeg.get(i);
            if (obj instanceof ArcSegment)
                {
                ArcSegment segArc = (ArcSegment)obj;
                if (i == 0)
                    {
                    tabOrdinates = new double[6];
                    tabOrdinates[0] = segArc.getStartPoint().getX();
                    tabOrdinates[1] = segArc.getStartPoint().getY();
                    tabOrdinates[2] = segArc.getMidPoint().getX();
                    tabOrdinates[3] = segArc.getMidPoint().getY();
                    tabOrdinates[4] = segArc.getEndPoint().getX();
                    tabOrdinates[5] = segArc.getEndPoint().getY();
                    }
                else
                    {
                    // An arc after the first adds mid and end, four ordinates.
                    double[] tmp = new double[tabOrdinates.length + 4];
                    System.arraycopy(tabOrdinates, 0, tmp, 0, tabOrdinates.length);
                    tmp[tabOrdinates.length] = segArc.getMidPoint().getX();
                    tmp[tabOrdinates.length + 1] = segArc.getMidPoint().getY();
                    tmp[tabOrdinates.length + 2] = segArc.getEndPoint().getX();
                    tmp[tabOrdinates.length + 3] = segArc.getEndPoint().getY();
                    tabOrdinates = tmp.clone();
                    }//end if
                }//end if
            else if (obj instanceof StraightSegment)
                {
                StraightSegment segStraight = (StraightSegment)obj;
                if (i == 0)
                    {
                    tabOrdinates = new double[4];
                    tabOrdinates[0] = segStraight.getStartPoint().getX();
                    tabOrdinates[1] = segStraight.getStartPoint().getY();
                    tabOrdinates[2] = segStraight.getEndPoint().getX();
                    tabOrdinates[3] = segStraight.getEndPoint().getY();
                    }
                else
                    {
                    double[] tmp = new double[tabOrdinates.length + 2];
                    System.arraycopy(tabOrdinates, 0, tmp, 0, tabOrdinates.length);
                    tmp[tabOrdinates.length] = segStraight.getEndPoint().getX();
                    tmp[tabOrdinates.length + 1] = segStraight.getEndPoint().getY();
                    tabOrdinates = tmp.clone();
                    }//end if
                }//end if
            else if (obj instanceof JGeometry)
                {
                JGeometry jSeg = (JGeometry)obj;
                if (i == 0)
                    {
                    tabOrdinates = new double[6];                    
                    tabOrdinates[0] = jSeg.getFirstPoint()[0];
                    tabOrdinates[1] = jSeg.getFirstPoint()[1];
                    tabOrdinates[2] = jSeg.getFirstPoint()[2];
                    tabOrdinates[3] = jSeg.getLastPoint()[0];
                    tabOrdinates[4] = jSeg.getLastPoint()[1];
                    tabOrdinates[5] = jSeg.getLastPoint()[2];
                    }
                else
                    {
                    double[] tmp = new double[tabOrdinates.length + 3];
                    System.arraycopy(tabOrdinates, 0, tmp, 0, tabOrdinates.length);
                    tmp[tabOrdinates.length] = jSeg.getLastPoint()[0];
                    tmp[tabOrdinates.length + 1] = jSeg.getLastPoint()[1];
                    tmp[tabOrdinates.length + 2] = jSeg.getLastPoint()[2];
                    tabOrdinates = tmp.clone();
                    }//endif
                }//end if
            }//end for
        return tabOrdinates;
        }//endmethod
	
    
    private int[] getElementInfoRing (List<Object> listSeg, int[] rgStartIndex)
        {
        int[] rgComp  = null;
        int[] result = null;
        
        // The running offset is 1-based and counts ordinates. The first segment adds its start
        // point, every segment adds the points after its start, and the last one also adds its end
        // point. Four straight 2D segments starting at 1 leave rgStartIndex at 11, that is 1 + 5
        // points × 2.
        int                  nOffset    = rgStartIndex[0]; // Oracle offset start at index 1 on its geometries
        int                  numElem    = 1; // At least one element (straight or arc segment)
        int  nDimension = getDimensions();
        for (int i = 0; i < listSeg.size(); i ++)
            {

            if (i == 0)
                {
                
                if (listSeg.get(i) instanceof ArcSegment) // ARC
                    {
                    rgComp = new int[] {nOffset, 2, Segment.SEGMENT_TYPE_ARC};
                    // An arc adds two points here, its start and its mid point. Its end point is
                    // the next segment's start, or it is added by the closing step.
                    nOffset += 4; // 3 points of arc are stored - offset is always start at index 1
                    }
                else // STRAIGHTSEGMENT
                    {
                    rgComp = new int[] {nOffset, 2, Segment.SEGMENT_TYPE_STRAIGHT};
                    nOffset += nDimension; // only 2 points are stored in straight segments
                    }//end if
                
                result = rgComp.clone();
                }
            else if (listSeg.get(i).getClass() != listSeg.get(i - 1).getClass()) // D-> ARC or ARC -> D
                {
                numElem ++;
                int[] tmp = new int[rgComp.length + 3];
                System.arraycopy(rgComp, 0, tmp, 0, rgComp.length);
                // A change between arc and straight opens a new sub-element at the current offset.
                // That offset is the shared point, the last point of the previous run. Straight
                // then arc from offset 1 gives {1,2,1, 3,2,2}.
                tmp[tmp.length - 3] = nOffset;
                tmp[tmp.length - 2] = 2; // Compound objects type
                if (listSeg.get(i) instanceof ArcSegment) // ARC
                    {
                    tmp[tmp.length - 1] = Segment.SEGMENT_TYPE_ARC;
                    nOffset += 4; // 3 points of arc are stored
                    if (i == listSeg.size() - 1)
                        {
                        // The last segment adds its end point, so the returned offset is where the
                        // next ring's first ordinate would start.
                        nOffset += 2; // Ring is closed
                        }//end if
                    }
                else // STRAIGHTSEGMENT
                    {
                    tmp[tmp.length - 1] = Segment.SEGMENT_TYPE_STRAIGHT;
                    nOffset += nDimension; // only 2 points are stored in straight elements
                    if (i == listSeg.size() - 1)
                        {
                        nOffset += nDimension; // Ring is closed
                        }//end if
                    }//end if
                result = tmp.clone();
                rgComp = tmp.clone();
                }
            else // ARC -> ARC or D -> D
                {
                if (listSeg.get(i) instanceof ArcSegment) // ARC
                    {
                    nOffset += 4; // 3 points of arc are stored
                    if (i == listSeg.size() - 1)
                        {
                        nOffset += 2; // Ring is closed
                        }//end if
                    }
                else // STRAIGHTSEGMENT
                    {
                    nOffset += nDimension; // only 2 points are stored in straight segments
                    if (i == listSeg.size() - 1)
                        {
                        nOffset += nDimension; // Ring is closed
                        }//end if
                    }//end if
                }//end if
            }//end for
        if (listSeg.size() == 1) // The only segment is also the last: its end point closes the run
            nOffset += (listSeg.get(0) instanceof ArcSegment ? 2 : nDimension);
        rgStartIndex[0] = nOffset;
        return result;
        }//end method

    /**
     * Changes only the type this class reads, not the type held by the Oracle base object.
     */
    public void setGType (int nGType)
        {
        _gType = nGType;
        }//end method

    public int getGType ()
        {
        return _gType;
        }//end method

    /**
     * Inner class, so each segment needs an enclosing JGeometry. A null mid point makes a straight
     * segment (type 1), any other an arc (type 2).
     */
    public abstract class Segment
        {
        public Segment (JPoint startPoint, JPoint midPoint, JPoint endPoint)
            {
            _start = startPoint;
            _mid = midPoint;
            _end = endPoint;
            
            if (midPoint == null) {
                _type = SEGMENT_TYPE_STRAIGHT;
                }
                else {
                _type = SEGMENT_TYPE_ARC;
                }//end if
            }//end cstor

        // Common methods
        /**
         * Returns the length of the segment
         */
        public abstract double getLength ();

        public JPoint getStartPoint() {
            return _start;
            }//end method

        public JPoint getEndPoint() {
            return _end;
            }//end method

        public JPoint getMidPoint() {
            return _mid;
            }//end method
        
        public int getType() {
            return _type;
            }
        
        /**
         * Only start and end can be moved. An arc keeps its old mid point.
         */
        public void setStartPoint (JPoint startPoint) {
            _start = startPoint;
            }//end method

        public void setEndPoint (JPoint endPoint) {
            _end = endPoint;
            }//end method

            
        /**
         * Two points for a straight segment, three for an arc.
         */
        public JPoint[] getPointArray() {
            if (_type == SEGMENT_TYPE_STRAIGHT)
                return new JPoint[] {_start, _end};
            else
                return new JPoint[] {_start, _mid, _end};
            }//end method
        // Class members
        private JPoint _start = null;
        private JPoint _mid = null;
        private JPoint _end = null;

        private int _type = SEGMENT_TYPE_STRAIGHT;
        
        final static int SEGMENT_TYPE_STRAIGHT = 1;
        final static int SEGMENT_TYPE_ARC = 2;
        }//end class
    
    public class ArcSegment extends Segment
        {

        public ArcSegment (JPoint startPoint, JPoint midPoint, JPoint endPoint)
            {
            super(startPoint,midPoint,endPoint);
            }

        public ArcSegment (JPoint[] coords)
            {
            super (coords[0],coords[1], coords[2]);
            }

        public double getStartAngle() throws EqualPointsException
            {
            return JGeometry.computeArc (getStartPoint().getX(), getStartPoint().getY(),  
                                         getMidPoint().getX(), getMidPoint().getY(),  
                                         getEndPoint().getX(), getEndPoint().getY())[3];                
            }//end method

        public double getEndAngle() throws EqualPointsException
            {
            return JGeometry.computeArc (getStartPoint().getX(), getStartPoint().getY(),  
                                         getMidPoint().getX(), getMidPoint().getY(),  
                                         getEndPoint().getX(), getEndPoint().getY())[5];                
            }//end method

        public JPoint getCenterPoint()
            {
            double[] data = JGeometry.computeArc (getStartPoint().getX(), getStartPoint().getY(),  
                                                  getMidPoint().getX(), getMidPoint().getY(),  
                                                  getEndPoint().getX(), getEndPoint().getY());
            return new JPoint(data[0], data[1]);
            }//end method

        public double getRadius()
            {
            return JGeometry.computeArc (getStartPoint().getX(), getStartPoint().getY(),  
                                         getMidPoint().getX(), getMidPoint().getY(),  
                                         getEndPoint().getX(), getEndPoint().getY())[2];
            }//end method

        /**
         * return the algebric area arround a chord.
         * @return area in square units.
         * @exception EqualPointsException Start an End points are equal.
         */
        public double getAreaOverChord() throws EqualPointsException
            {
            double arcParam[] = JGeometry.computeArc(getStartPoint().getX(), getStartPoint().getY(),  
                                                    getMidPoint().getX(), getMidPoint().getY(),  
                                                    getEndPoint().getX(), getEndPoint().getY());
            // Returns 0 when computeArc gives no circle.
            if(null == arcParam)
                {
                return 0.;
                }//end if
            double segment[] = new double[] {getStartPoint().getX(), getStartPoint().getY(),  
                                             getMidPoint().getX(), getMidPoint().getY(),  
                                             getEndPoint().getX(), getEndPoint().getY()};

            boolean bIsCurveCCW = Spatial.isCCW (segment);
            double startAngle = 0.0;
            // Angles are always taken counterclockwise. For a clockwise arc start and end are
            // swapped, and the sign is restored at the end.
            if (bIsCurveCCW)
                {
                startAngle = arcParam[3];
                }
            else
                {
                startAngle = arcParam[5];
                }//end if
            double endAngle = (bIsCurveCCW ? arcParam[5] : arcParam[3]);
            double area;
            // Wraps the end angle until it is not less than the start, so the sweep lies in [0,
            // 2π).
            while(endAngle < startAngle)
                {
                endAngle += 2*Math.PI;
                }//end while
            
            // Area between arc and chord, r²/2·(θ - sin θ). For a half circle of radius 2 it is 2π
            // ≈ 6.283.
            area = ((endAngle - startAngle)/(2*Math.PI))*arcParam[2]*arcParam[2]*Math.PI - 0.5*arcParam[2]*arcParam[2]*Math.sin(endAngle - startAngle);
            
            // Clockwise arcs give a negative area, matching the signed shoelace term in
            // calculateRingArea.
            if (!bIsCurveCCW)
                {
                area *= -1;
                }//end if
            return area;
            }// end method

        public double getLength()
            {
            double arcParam[] = JGeometry.computeArc(getStartPoint().getX(), getStartPoint().getY(),  
                                                    getMidPoint().getX(), getMidPoint().getY(),  
                                                    getEndPoint().getX(), getEndPoint().getY());
            double segment[] = new double[] {getStartPoint().getX(), getStartPoint().getY(),  
                                           getMidPoint().getX(), getMidPoint().getY(),  
                                           getEndPoint().getX(), getEndPoint().getY()};

            boolean bIsCurveCCW = Spatial.isCCW(segment);
            double startAngle = 0.0;
            if (bIsCurveCCW)
                {
                startAngle = arcParam[3];
                }
            else
                {
                startAngle = arcParam[5];
                }//end if
            double endAngle = (bIsCurveCCW ? arcParam[5] : arcParam[3]);
            while(endAngle < startAngle)
                {
                endAngle += 2*Math.PI;
                }//end while
            // Same sweep as getAreaOverChord. Radius 2 over half a circle gives 6.283.
            return (endAngle - startAngle)*arcParam[2];
            }//end method

        public boolean isCCW () throws EqualPointsException
            {
            double currentAzimut;
            double nextAzimut;
            currentAzimut = TBMath.Azimut (new TBPoint(getStartPoint().getX(), getStartPoint().getY()), 
                                           new TBPoint(getMidPoint().getX(), getMidPoint().getY()));
            nextAzimut = TBMath.Azimut (new TBPoint(getMidPoint().getX(), getMidPoint().getY()), 
                                        new TBPoint(getEndPoint().getX(), getEndPoint().getY()));
            // Turning left lowers the azimuth by less than a half turn, also across north.
            return (Math.sin(currentAzimut - nextAzimut) > 0);
            }//end method

        /**
         * Cuts the arc at pt. With bReplaceFirstPoint the part from pt to the end is kept,
         * otherwise the part from the start to pt. pt is assumed to lie on the circle.
         */
        public ArcSegment truncate (JPoint pt, boolean bReplaceFirstPoint) throws EqualPointsException
            {
            boolean bInverseDir = !isCCW();
            double angleMid, angleStart, angleEnd;
            
            double centerX = getCenterPoint().getX();
            double centerY = getCenterPoint().getY();
            
            double projectedPtX = pt.getX();
            double projectedPtY = pt.getY();
            
            double subArcAngularValue;
            
            double newArcMidPointX, newArcMidPointY;
            JPoint arcMidPoint = null;
            
            // Compute angle for the projectedPt
            double tempVal = Math.atan2((projectedPtX - centerX), (projectedPtY - centerY));
            // -atan2(dx,dy) + π/2 equals atan2(dy,dx), the usual counterclockwise angle from the x
            // axis. After the next step it lies in [0, 2π).
            angleMid = -tempVal + Math.PI/2;
            
            if (angleMid < 0)
                {
                angleMid += 2*Math.PI;
                }//end if
            
            angleStart = (bReplaceFirstPoint ? angleMid : getStartAngle());
            angleEnd   = (bReplaceFirstPoint ? getEndAngle() : angleMid);
            
            // Makes the sweep run the arc's own way: end above start for counterclockwise arcs,
            // below for clockwise ones.
            if (angleStart > angleEnd && !bInverseDir)
                {
                angleEnd += (2*Math.PI);
                }
            else if (angleStart < angleEnd && bInverseDir)
                {
                angleEnd -= (2*Math.PI);
                }//endif
            // Half of the angular value of the sub arc
            subArcAngularValue = Math.abs(angleEnd - angleStart)/2;
                    
            // The new mid point is pt rotated about the centre by half the sub-arc's sweep, toward
            // the kept end. The factor +1 on the y term gives a clockwise turn and -1 a
            // counterclockwise one.
            newArcMidPointX  = centerX + (projectedPtX - centerX) * Math.cos(subArcAngularValue) +
                                                  (bInverseDir == bReplaceFirstPoint ? 1 : -1) * (projectedPtY - centerY)*Math.sin(subArcAngularValue); 
            newArcMidPointY  = centerY + (bInverseDir == bReplaceFirstPoint ? -1 : 1) * (projectedPtX - centerX)*Math.sin(subArcAngularValue) + 
                                                  (projectedPtY - centerY) * Math.cos(subArcAngularValue);

            JPoint startPoint = (bReplaceFirstPoint ? pt : getStartPoint());
            arcMidPoint = new JPoint (newArcMidPointX, newArcMidPointY);
            JPoint endPoint = (bReplaceFirstPoint ?  getEndPoint() : pt);
            return new ArcSegment(startPoint, arcMidPoint, endPoint);
            }
        } //end class
    
    /**
     * Length is the 2D distance between the two end points.
     */
    public class StraightSegment extends Segment
        {
        public StraightSegment (JPoint startPoint, JPoint endPoint)
            {
            super(startPoint,null,endPoint);
            }

        public StraightSegment (JPoint[] coords)
            {
            super (coords[0],null,coords[1]);
            }

        public double getLength()
            {
            return Math.sqrt (Math.pow (getEndPoint().getX() - getStartPoint().getX(), 2) + Math.pow (getEndPoint().getY() - getStartPoint().getY(), 2));
            }
       }//end class
    
    
    
    /**
     * Only multipolygons are rebuilt. Counterclockwise rings after the first are checked against
     * the polygons already found: inside one they become its hole, outside all a polygon of their
     * own. Clockwise rings are kept for the rebuild.
     */
    public JGeometry removePolygonAsInnerring (){
    JGeometry jGeom = this;
    if (getGType() == 7)
        {
        oracle.spatial.geometry.JGeometry geom = null;
        List<List<Object>> list2DPolygons = getSegments();
        List<List<Object>> listOuterRing = new ArrayList<List<Object>>();
        List<List<Object>> listPolygons = new ArrayList<List<Object>>();
        
        for(int i = 0; i < list2DPolygons.size(); i ++)
            {
            ArrayList listSeg = (ArrayList)list2DPolygons.get(i);    
            if (i == 0) 
                {
                listOuterRing.add (listSeg); // outer ring
                listPolygons.add (listSeg);
                }//end if
            else
                {
                double[] tabOrdinates = getOrdinateArrayForRingSegments (listSeg);
                if (Spatial.isCCW(tabOrdinates) == true)
                    {
                    int nIn = -1; // Index of the earlier polygon holding the ring
                    for(int j = 0; j < listPolygons.size() && nIn < 0; j ++)
                        {
                        double[] tabOrdinatesTemp = getOrdinateArrayForRingSegments ((ArrayList)listPolygons.get(j));
                        boolean bIsIn = Spatial.isPointInside(new oracle.spatial.geometry.JGeometry.Point(tabOrdinates[0],tabOrdinates[1]),tabOrdinatesTemp);
                        if (bIsIn == true)
                            {
                            nIn = j;
                            }//end if
                        }//end for
                    if (nIn < 0) // Outside every earlier polygon: a separate polygon (not contiguous)
                        {
                        listOuterRing.add (listSeg); // outer ring
                        listPolygons.add (listSeg);
                        }
                    else // A hole: reversed to clockwise and written after its polygon
                        {
                        listOuterRing.add (listOuterRing.indexOf (listPolygons.get(nIn)) + 1, reverseSegments (listSeg));
                        }//end if
                    }
                else // inner ring (anti-trigono)
                    {
                    listOuterRing.add (listSeg); // outer ring
                    }//end if
                }//end if  
            }//end for
        // Changes this instance's type before getElementInfo reads it. With 3 every later ring
        // becomes a hole, and with 7 orientation decides.
        setGType((listPolygons.size() == 1 ? 3 : 7)); // Count inner rings -
        // if inner ring instead add inner rings in info tab
        geom = new oracle.spatial.geometry.JGeometry (getDimensions() * 1000 + getGType(), _srid,
                                                      getElementInfo (listOuterRing), getOrdinateArrayForAllSegments (listOuterRing));
        jGeom = new JGeometry (geom);
        }//end if
    return (jGeom);
    } // end method


      /**
       * Purify (nearly duplicate) points are moved into the subsequent segment.
       */
      public JGeometry purify (double dTolerance)
        {
        JGeometry jGeom = this;
        // Point types are returned unchanged.
        if (!isPoint() && !isMultiPoint()) // JPoint or Multipoint : already purified
                {
                List<List<Object>> list2DPolygons   = getSegments();
                List<List<Object>> listRings        = new ArrayList<List<Object>>();
               
            for (int i = 0; i < list2DPolygons.size(); i++)
                {
                ArrayList listRingsSeg = null;
                ArrayList listSeg = (ArrayList)list2DPolygons.get(i);
                if (getDimensions() == 2)
                    listRingsSeg = (ArrayList)purify (listSeg, dTolerance);
                else
                    listRingsSeg = (ArrayList)purify3D (listSeg, dTolerance);
                listRings.add(listRingsSeg);
                }//end for
                int[] rgNewElemInfo = getElementInfo (listRings);
                oracle.spatial.geometry.JGeometry geom = new oracle.spatial.geometry.JGeometry (getDimensions() * 1000 + getGType(), _srid,
                                                                                                rgNewElemInfo,
                                                                                                getOrdinateArrayForAllSegments (listRings));
                jGeom = new JGeometry (geom);
                }//end if
        return (jGeom);
        } // end method
    
    /**
     * Rounds, linearizes, removes polygons stored as inner rings
     * and purifies the geometry.
     */
    public JGeometry cleanUp (double dTolerance, int nPrecision) throws SQLException
        {
        // Rounding runs first and needs the database. Purification runs last, so it sees the
        // straight segments that linearization makes from flat arcs.
        return round(nPrecision). 
                linearize(dTolerance) .
                removePolygonAsInnerring(). 
                purify(dTolerance); 
        } // end method
    
    /**
     * Supposes that verifications have already been done and that the two first segments
     * will stay as connected segments.
     *
     */
    private List<Object> purify (List<Object> listSeg, double dTolerance)
        {                
        List<Object> listResult   = new ArrayList<Object>();                
        
        for (int i  = 0 ;i < listSeg.size() ; i ++)
            {
            Object segment     = listSeg.get(i);
            JPoint jStartP  = null;
            JPoint jEndP    = null;
            if (segment instanceof StraightSegment)
                {
                StraightSegment st = (StraightSegment)segment;
                jStartP  = st.getStartPoint();
                jEndP    = st.getEndPoint();
                }
            else if (segment instanceof ArcSegment)
                {
                ArcSegment st = (ArcSegment)segment;
                jStartP  = st.getStartPoint();
                jEndP    = st.getEndPoint();
                }
            // When isDistinct returns true for a segment's own ends at twice the tolerance, that
            // segment is dropped. Its start or end point goes to a neighbour.
            if (JPoint.isDistinct(jStartP, jEndP , 2*dTolerance))
                {
                // if last point is reached combine it with the edge at i-1 he is the larger in case of ==
                if (i+1 == listSeg.size())
                    {
                    // On the last segment the previous result segment takes over its end point.
                    segment = listSeg.get(i-1);
                    if (segment instanceof StraightSegment)
                        {
                        StraightSegment st = (StraightSegment)segment;
                        st.setEndPoint(jEndP);
                        listResult.set(listResult.size()-1,st);
                        }
                    else
                        {
                        ArcSegment st = (ArcSegment)segment;
                        st.setEndPoint(jEndP);
                        listResult.set(listResult.size()-1,st);
                        }
                    }
                else // add to next ring at i+1
                    {
                    // Otherwise the next segment takes over its start point and is added without
                    // being tested itself, so two segments are consumed in this pass.
                    segment = listSeg.get(++i); // increment next because we have a reference on it !
                    if (segment instanceof StraightSegment)
                        {
                        StraightSegment st = (StraightSegment)segment;
                        st.setStartPoint(jStartP);
                        listResult.add(st);
                        }
                    else
                        {
                        ArcSegment st = (ArcSegment)segment;
                        st.setStartPoint(jStartP);
                        listResult.add(st);
                        }
                    }//end if
                }
            else
                {
                listResult.add(segment);
                } //end if ...then..else

            } //end for

        return listResult;

        }
    
    /**
     * Supposes that verifications have already been done and that the two first segments
     * will stay as connected segments.
     *
     */
    private List<Object> purify3D (List<Object> listSeg, double dTolerance)
        {
        List<Object> listResult   = new ArrayList<Object>();                
        
        for (int i  = 0 ;i < listSeg.size() ; i ++)
            {
            JGeometry segment = (JGeometry)listSeg.get(i);
            double[] jStartP  = segment.getFirstPoint();
            double[] jEndP    = segment.getLastPoint();
            if (JPoint3D.isDistinct (new JPoint3D (jStartP[0], jStartP[1], jStartP[2]), 
                                     new JPoint3D (jEndP[0], jEndP[1], jEndP[2]), 2*dTolerance))
                {
                // if last point is reached combine it with the edge at i-1 he is the larger in case of ==
                if (i+1 == listSeg.size())
                    {
                    segment = (JGeometry)listSeg.get(i-1);
                    double[] jOrdinates = segment.getOrdinatesArray();
                    // The last three ordinates are the end point's x, y, z.
                    jOrdinates[jOrdinates.length - 3] = jEndP[0];
                    jOrdinates[jOrdinates.length - 2] = jEndP[1];
                    jOrdinates[jOrdinates.length - 1] = jEndP[2];
                    listResult.set(listResult.size()-1,segment);
                    }
                else // add to next ring at i+1
                    {
                    segment = (JGeometry)listSeg.get(++i); // increment next because we have a reference on it !
                    double[] jOrdinates = segment.getOrdinatesArray();
                    jOrdinates[0] = jStartP[0];
                    jOrdinates[1] = jStartP[1];;
                    jOrdinates[2] = jStartP[2];                    
                    listResult.add(segment);
                    }//end if
                }
            else
                {
                listResult.add(segment);
                } //end if ...then..else

            } //end for

        return listResult;

        }
        
    /**
     * Calls feature.roundGeometry (geom, precision) 
     * and retrieves the rounded geometry.
     */
    public JGeometry round(int nPrecision) throws SQLException
        {
        JGeometry jGeom = null;
        CallableStatement stmt = null;
        try {
            // Calls the database function feature.roundGeometry with the geometry and precision.
            // The statement is closed in finally, and the connection is left open.
            stmt = DbConn.getConnection().prepareCall("{? = call feature.roundGeometry(?,?)}");
            // The result comes back as an MDSYS.SDO_GEOMETRY object.
            stmt.registerOutParameter(1,Types.STRUCT,"MDSYS.SDO_GEOMETRY");  
            STRUCT graphiqueOut = JGeometry.store (this, DbConn.getConnection());
            stmt.setObject(2, graphiqueOut);
            stmt.setInt (3,nPrecision);
            stmt.execute();
            jGeom    = new JGeometry (JGeometry.load((STRUCT)stmt.getObject(1)));
        } finally {
            if( stmt != null ) stmt.close();
        }
        return (jGeom);
        } // end method
    

	
    public static STRUCT[] split(STRUCT str, double x, double y,double dTol) throws SQLException, EqualPointsException
        {
        JGeometry jGeom     = new JGeometry(JGeometry.load(str));
        STRUCT[]  tabResult = new STRUCT[] {str};
        // Only lines are split. Other geometries come back as the input object alone.
        if  (jGeom.getGType() == 2)
            {
            tabResult =  jGeom.split(x,y,dTol);
            }//end if
        return (tabResult);
        } // end method
    
    /**
     * Split the instance into two parts stored into a table.
     */
    private STRUCT[] split(double x, double y,double dTol) throws EqualPointsException , SQLException 
        {
        JPoint                    jPtProjected   = new JPoint(x,y);
        ClosestJSegmentLocator locator;
        oracle.spatial.geometry.JGeometry jGeom = null;
        Vector                    vTabStruct    = new Vector (3);

        // get only the exterior ring, in case of multidimensional polygon
        List<List<Object>> list2DPolygons = getSegments();
        List<Object>                       listSegs       = list2DPolygons.get(0);
        
        // The locator supplies the index of the nearest segment and, when one exists, a projection
        // onto it.
        locator = ClosestJSegmentLocator.locate(listSegs, jPtProjected, dTol,true);
        int nSegIndex = locator._bestSegmentIndex;
        int nSubSegIndex = locator._bestSubSegmentIndex;
        jPtProjected = locator._projection;
        // The simple case: projection = on point, all the points from begining to this point will
        // be placed into the first array and all points from this point to the end will
        // be into the second array.
        // The point projected on the segment is the only shared point.
        
        List<Object> listSegs1 = new ArrayList<Object> (nSegIndex+1); // estimated size..
        // Segments before the located one form the first part and those after it the second. The
        // located segment is divided by separate.
        for (int i = 0;i < nSegIndex;i++)
            {
            listSegs1.add(listSegs.get(i));
            }
        List<Object> listSegs2 = new  ArrayList<Object> (listSegs.size()-nSegIndex+1); // estimated size..

        for (int i = nSegIndex + 1;i < listSegs.size();i++)
            {
            listSegs2.add(listSegs.get(i));
            }
        Segment segment = (Segment)listSegs.get(nSegIndex);
        // separate points at nSegIndex into two arrays hosting the segments;
        separate (segment, nSubSegIndex, jPtProjected, new JPoint (x,y), listSegs1, listSegs2);
        // An empty part is left out, so the array can hold fewer than two geometries.
        if (listSegs1.size() > 0)
            {
            list2DPolygons.clear();
            list2DPolygons.add(listSegs1);
            jGeom = new oracle.spatial.geometry.JGeometry (getDimensions() * 1000 + getGType(), getSRID(),
                                                           getElementInfo (list2DPolygons), getOrdinateArrayForAllSegments (list2DPolygons));
            vTabStruct.add(JGeometry.store (jGeom, DbConn.getConnection()));
            }//end if
        if (listSegs2.size() > 0)
            {
            list2DPolygons.clear();
            list2DPolygons.add(listSegs2);
            jGeom = new oracle.spatial.geometry.JGeometry (getDimensions() * 1000 + getGType(), getSRID(),
                                                           getElementInfo (list2DPolygons), getOrdinateArrayForAllSegments (list2DPolygons));
            vTabStruct.add(JGeometry.store (jGeom, DbConn.getConnection()));
            }//end if
        return (STRUCT[])vTabStruct.toArray(new STRUCT[vTabStruct.size()]);
        } // end method

    /**
     * Private setp of public method <i>split(STRUCT[])</i>.
     * Separate a polyline in two parts into two lists of segments.
     * @param      segment the segment to separate into two parts.
     * @param     nIndex the index to retrieve the point in array returned by the segment.
     * @param     pPtProjected the point projected on the segment.
     * @param     pPtPicked the picked point.
     * @param     listSegs1   the first part of the plyline.
     * @param     listSegs2  the second part of the polyline..
     */
    private void separate (Segment  segment,
                           int      nIndex,
                           JPoint pPtProjected,
                           JPoint pPtPicked,
                           List<Object> listSegs1, 
                           List<Object> listSegs2) throws EqualPointsException
        {
        
        JPoint[] rgPointsSegment = segment.getPointArray();
        
        // A straight segment has 2 points and an arc 3, so nSegments is 1 in both cases.
        int nSegments;
        if (segment.getType() == Segment.SEGMENT_TYPE_STRAIGHT)
            nSegments = (rgPointsSegment.length-1)/1;
        else
            nSegments = (rgPointsSegment.length-1)/2;
        
        Vector listSegs1Ord = new Vector (rgPointsSegment.length+1); 
        Vector listSegs2Ord = new Vector (rgPointsSegment.length+1);
        // Step in the point array from one end of the segment to the next: 1 for straight, 2 for
        // an arc because of its mid point.
        int nIncrement;
        if (segment.getType() == Segment.SEGMENT_TYPE_STRAIGHT)
            nIncrement = 1;
        else
            nIncrement = 2;
        
        // A null projection keeps the segment whole. It goes to the second part when its start is
        // nearer the picked point and to the first part when its end is nearer. nSegments is 1 for
        // both segment kinds, so both tests compare the same two distances.
        if (nIndex == 0 && pPtProjected == null && (
            JPoint.getDistance(rgPointsSegment[0], pPtPicked) < JPoint.getDistance(rgPointsSegment[0+nIncrement], pPtPicked)))
            {
            // snap on segment's 0 extremity
            listSegs2.add(0,segment);
            return;
            }
        else if (nIndex == nSegments - 1 && pPtProjected == null &&
        (JPoint.getDistance(rgPointsSegment[rgPointsSegment.length-1], pPtPicked) <         
        JPoint.getDistance(rgPointsSegment[rgPointsSegment.length-1-nIncrement], pPtPicked)))
            { 
            // snap on segment's last extremity
            listSegs1.add(segment);
            return;
            }
        
        // With nIndex 0 the first part starts as [start] and the second as [end].
        for (int i  = 0; i < nIndex*nIncrement+1; i++)
            {
            listSegs1Ord.add(rgPointsSegment[i]);
            }//end for
        for (int i = (nIndex+1)*nIncrement; i < rgPointsSegment.length; i++)
            {
            listSegs2Ord.add(rgPointsSegment[i]);
            }//end for
        
        if (pPtProjected == null)
            {
            double d1 = JPoint.getDistance(rgPointsSegment[nIndex*nIncrement], pPtPicked);
            double d2 = JPoint.getDistance(rgPointsSegment[(nIndex+1)*nIncrement], pPtPicked);
            if (d1 < d2)
                {
                for (int i = nIndex * nIncrement; i < (nIndex + 1)  * nIncrement; i ++)
                    listSegs2Ord.insertElementAt(rgPointsSegment[i], i - (nIndex * nIncrement) );
                }
            else
                {
                for (int i = nIndex * nIncrement + 1; i < (nIndex + 1) * nIncrement + 1; i ++)
                    {
                    listSegs1Ord.add(rgPointsSegment[i]);
                    }//end for
                }//end if
            }
        else
            {
            // A straight segment becomes [start, projection] and [projection, end]. The projection
            // is the only point shared by the two parts.
            if (nIncrement == 1)
                {
                listSegs1Ord.add(pPtProjected);
                // Insert at the begining
                listSegs2Ord.insertElementAt(pPtProjected, 0);
                }
            else if(nIncrement == 2)
                {
                ArcSegment arc = new ArcSegment(rgPointsSegment[nIndex*nIncrement],
                                                rgPointsSegment[nIndex*nIncrement + 1], // midle point
                                                rgPointsSegment[nIndex*nIncrement + 2]);
                // The first part takes mid and end of the truncated arc, giving [start, new mid,
                // projection].
                JPoint[] ptsBeforeArc = arc.truncate(pPtProjected, false).getPointArray();
                for (int i = 1; i < ptsBeforeArc.length; i++)
                    {
                    listSegs1Ord.add(ptsBeforeArc[i]);
                    } // end for
                // The second part takes start and mid of the other truncated arc in front of the
                // end, giving [projection, new mid, end].
                JPoint[] ptsAfterArc = arc.truncate(pPtProjected, true).getPointArray();
                for (int i = 0; i < ptsAfterArc.length-1; i++)
                    {
                    listSegs2Ord.insertElementAt(ptsAfterArc[i],i);
                    } // end for
                }//end if
            }//end if pPtProjected = null

        if (segment.getType() == Segment.SEGMENT_TYPE_STRAIGHT)
            {
            Segment s1 = new StraightSegment ((JPoint[])listSegs1Ord.toArray(new JPoint[listSegs1Ord.size()]));
            listSegs1.add(s1);
            }
        else
            {
            Segment s1 = new ArcSegment ((JPoint[])listSegs1Ord.toArray (new JPoint[listSegs1Ord.size()]));
            listSegs1.add(s1);
            }//end if

        if (segment.getType() == Segment.SEGMENT_TYPE_STRAIGHT)
            {
            Segment s2 = new StraightSegment ((JPoint[])listSegs2Ord.toArray (new JPoint[listSegs2Ord.size()]));
            listSegs2.add(0,s2);
            }
        else
            {
            Segment s2 = new ArcSegment ((JPoint[])listSegs2Ord.toArray (new JPoint[listSegs2Ord.size()]));
            listSegs2.add(0,s2);
            }//end if

        
        } // end method

    public JGeometry getTangentProjected(double x,double y,double dTol) throws EqualPointsException
        {
        JGeometry jGResult = null;
        // get only the exterior ring, in case of multidimensional polygon
        List<List<Object>> list2DPolygons = getSegments();
        List<Object>       listSegs       = (ArrayList<Object>)list2DPolygons.get(0);
        JPoint[]           rgPtResult     = null;
        ClosestJSegmentLocator locator = ClosestJSegmentLocator.locate(listSegs, new JPoint(x,y), dTol,false);        
        // Returns null when the locator finds no projection. Otherwise the result is a two-point
        // 2D line.
        if (locator._projection != null)
            {
            Segment segment = (Segment)listSegs.get(locator._bestSegmentIndex);
            if (segment.getType() == Segment.SEGMENT_TYPE_STRAIGHT)
                {
                rgPtResult = new JPoint[] {segment.getStartPoint(), segment.getEndPoint()};
                }
            else if (segment.getType() == Segment.SEGMENT_TYPE_ARC)
                {
                ArcSegment arc = (ArcSegment)segment;
                double xc = arc.getCenterPoint().getX();
                double yc = arc.getCenterPoint().getY();
                double r = arc.getRadius();

                // the perpendicular angle
                double angle1 = Math.atan2(y - yc, x - xc) + Math.PI / 2;
                double dx1 = r * Math.cos(angle1);
                double dy1 = r * Math.sin(angle1);
                JPoint p1 = new JPoint(xc +dx1, yc + dy1);
                JPoint p2 = new JPoint(xc - dx1, yc - dy1);

                double dTempX = x-xc;
                double dTempY = y-yc;
                
                rgPtResult = new JPoint[] {new JPoint(p1.getX()+dTempX, p1.getY()+dTempY), 
                                       new JPoint(p2.getX()+dTempX, p2.getY()+dTempY)};
                }//end if
            jGResult = new JGeometry (oracle.spatial.geometry.JGeometry.createLinearLineString(new double[] {rgPtResult[0].getX(), rgPtResult[0].getY(),  
                                                                                                             rgPtResult[1].getX(),rgPtResult[1].getY()}, 2, getSRID()));
            }//end if
        return (jGResult);
        } // end method


    /**
     * Rings are counted only for a single polygon. Other types give 0.
     */
    public int getNumberRings() {
            int nNumRings = 0;
            if (getGType() == 3) {
                nNumRings = getSegments().size(); // one segments array per element
                } // end if
            return (nNumRings);
            } // end method



    /**
     * Only single polygons are handled. Other types return this instance.
     */
    public JGeometry getRingAt (int nIndice, boolean bClockWise)
        {
        JGeometry jGResult = this;
        List<List<Object>> listSegs = null;
        if (getGType() == 3)
            {
            List<List<Object>> list2DPolygons = getSegments();
            listSegs = new ArrayList<List<Object>>();
            listSegs.add (list2DPolygons.get(nIndice));
            if (getDimensions() == 2)
                {
                jGResult = new JGeometry (new oracle.spatial.geometry.JGeometry (getGType(), getSRID(),
                                                                                 getElementInfo (listSegs), getOrdinateArrayForAllSegments (listSegs)));
                
                // With the flag set, a ring that isCCW does not report as counterclockwise is
                // reversed.
                if (!Spatial.isCCW (jGResult.getOrdinatesArray()) && bClockWise )
                    {
                    jGResult = jGResult.reversePolygonRing();
                       }//end if
                }
            else
                {
                JGeometry jGTemp = new JGeometry (new oracle.spatial.geometry.JGeometry (3000 + getGType(), getSRID(),
                                                                                      getElementInfo (listSegs), getOrdinateArrayForAllSegments (listSegs)));
                jGResult = jGTemp;
                if (bClockWise)
                    {
                    double[] ad = jGTemp.getOrdinatesArray();
                    // In 3D the ring is mapped onto its own plane, because isCCW works on 2D
                    // ordinates.
                    Plane oPlane = new Plane( ad );
                    // Only the orientation is read here, so every vertex is projected whatever its
                    // distance from the plane.
                    double[] ad2D = oPlane.to2DArray( ad, Double.MAX_VALUE, jGTemp.getNumPoints() );
                    if( !Spatial.isCCW( ad2D ) )
                        {
                        jGTemp = jGTemp.reversePolygonRing();
                    ad = jGTemp.getOrdinatesArray();
                    jGResult = new JGeometry( oracle.spatial.geometry.JGeometry.createLinearLineString(ad, 
                                                                                                      3, 
                                                                                                      getSRID()));
                    }//end if
                    }//end if
                }//end if
            }//end if
        return (jGResult);
        } // end method
                
                
    
    /**
     * Only invoked for polygon
     * @return the ring with reversed orientation
     */
     private JGeometry reversePolygonRing ()
        {
        JGeometry                         jGeom   = this;
        List<List<Object>>                listSeg = new ArrayList<List<Object>>();
        listSeg.add (reverseSegments());
        if (getDimensions() == 2)
            {
            jGeom= new JGeometry (new oracle.spatial.geometry.JGeometry (getGType(), getSRID(),
                                                                         getElementInfo (listSeg),
                                                                         getOrdinateArrayForAllSegments (listSeg)));
            }
        else
            {
            int type  = getGType();
            if (type < 3000) type += 3000;
            jGeom= new JGeometry (new oracle.spatial.geometry.JGeometry (type, getSRID(),
                                                                         getElementInfo (listSeg),
                                                                         getOrdinateArrayForAllSegments (listSeg)));
            }//end if
        return (jGeom);
        }// end method



    
    /**
     * Reverses the first ring only: segment order and each segment's direction. Arcs keep their
     * mid point.
     */
    private List reverseSegments()
        {
        return reverseSegments ((List)getSegments().get(0));
        }

    /**
     * Reverses the given ring: segment order and each segment's direction.
     */
    private List reverseSegments(List ring)
        {
        List<Object> listResult = new ArrayList<Object>();
        for (int i = ring.size(); i > 0; i --)
            {
            if (ring.get(i-1) instanceof JGeometry)
                {
                JGeometry obj = (JGeometry)ring.get(i-1);
                
                double xStart = obj.getFirstPoint()[0];
                double yStart = obj.getFirstPoint()[1];
                double zStart = obj.getFirstPoint()[2];
                
                double xEnd   = obj.getLastPoint()[0];
                double yEnd   = obj.getLastPoint()[1];
                double zEnd   = obj.getLastPoint()[2];
                
                // A 3D segment is rebuilt as a new two-point line from its end to its start.
                double[] temp3DJ   = new double[] {xEnd,yEnd,zEnd,xStart,yStart,zStart};
                JGeometry jgTemp3D = new JGeometry(                                       
                                                oracle.spatial.geometry.JGeometry.createLinearLineString(temp3DJ,3,obj.getSRID()));

                
                listResult.add (jgTemp3D);
                }
            else
                {
                Segment seg = (Segment)ring.get(i-1);
                if (seg.getType() == Segment.SEGMENT_TYPE_STRAIGHT)
                    {
                    listResult.add (new StraightSegment (seg.getEndPoint(), seg.getStartPoint()));
                    }
                else // Arc
                    {
                    listResult.add (new ArcSegment (seg.getEndPoint(), seg.getMidPoint(), seg.getStartPoint()));
                    }//end if
                }//end if
            }//end for
        return (listResult);
        }

    public oracle.spatial.geometry.JGeometry.Point getPointAt (int i)
        {
        double[] tabData = null;
        oracle.spatial.geometry.JGeometry.Point pt = null;
        tabData = getOrdinatesArray();
        // 2D stride of two ordinates. Returns null past the end.
        if (i*2+1 < tabData.length)
            {
            pt = new oracle.spatial.geometry.JGeometry.Point(tabData[i*2], tabData[i*2+1]);
            }//end if
        return pt;
        } // end method

    public JGeometry get3DPointAt (int i)
        {
        double[] tabData = null;
        double[] tabDataResult = new double[3];
        JGeometry result = null;
        tabData = getOrdinatesArray();
        if (i*3+2 < tabData.length)
            {
            tabDataResult[0] = tabData[i*3];   // x
            tabDataResult[1] = tabData[i*3+1]; // y
            tabDataResult[2] = tabData[i*3+2]; // z
            }//end if        
        // An index past the end yields a point at (0,0,0) with this SRID.
        result = new JGeometry (tabDataResult[0], tabDataResult[1], tabDataResult[2], getSRID());
        return (result);
        } // end method



    /**
     * Only lines with at least two points have a direction. It runs from the first to the last
     * point in the xy plane, and z is dropped.
     */
    public Direction getDirection()
        {
        if (getType() == 2 && getNumPoints() >= 2) // Straight line string
            {
            double[] tab1, tab2;
            Vector2d                    origin;
            Vector2d                    vLength;

            tab1 = tab2 = null;
            if (getDimensions() == 2)
                {
                tab1 = getFirstPoint();
                tab2 = getLastPoint();
                }
            else
                {
                tab1 = new double[2];
                tab2 = new double[2];
                tab1[0] = getFirstPoint()[0];
                tab1[1] = getFirstPoint()[1];
                tab2[0] = getLastPoint()[0];
                tab2[1] = getLastPoint()[1];
                }//end if
            origin = new Vector2d (tab1);
            vLength = new Vector2d(tab2).substract(origin);
            return new Direction (AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, vLength.angle());
            }//endif
        return new Direction();
        } // end method

    /**
     * Compute the jPoint corresponding to the point
     * of the geometry at the middle of linestring.
     * The computation is simplified and does not work in all cases.
     */
    public oracle.spatial.geometry.JGeometry.Point getMidPoint()
        {
        oracle.spatial.geometry.JGeometry.Point pt  = null;
        if (isPoint())
            {
			pt = new oracle.spatial.geometry.JGeometry.Point();
			Point2D p = this.getJavaPoint();
			pt.set(p.getX(), p.getY());
            return pt;
            }//end if
        if (getType() == 2)
            {
            ArrayList listSegs = (ArrayList)getSegments().get(0);
            // Middle segment index: 5 segments give index 2. An arc returns its mid point, a
            // straight segment its centre.
            int nsegment = (listSegs.size()-1)/2;
            Segment segment = (Segment)listSegs.get(nsegment);

            JPoint pt1 = segment.getMidPoint();
            if (null != pt1)
                {
                return pt1;
                }
            else
                {
                double x = (segment.getStartPoint().getX() + segment.getEndPoint().getX()) * 0.5;
                double y = (segment.getStartPoint().getY() + segment.getEndPoint().getY()) * 0.5;
                pt = new oracle.spatial.geometry.JGeometry.Point(x,y);
                return pt;
                }//end if
            }//end if
        /* TODO : should throw an exception id incorrect type and return
         * null in boolean case
         */
        JGeometry jgTemp = getRingAt(0,false);        
        // Polygons use the centre of mass of the first ring.
        pt = Spatial.polygonCenterOfMass(jgTemp.getOrdinatesArray());
        return pt;
        } // end method
    
    /**
     * Compute the 3D point corresponding to the point
     * of the geometry at the middle of linestring.
     * The computation is simplified and does not work in all cases.
     */
    public JGeometry get3DMidPoint()
        {
        JGeometry jgPt = null;
        if (isPoint())
            {
            return this;
            }//end if
        if (getType() == 2)
            {
            double x1, y1, z1;
            double x2, y2, z2;
            
            // Averages points n/2 - 1 and n/2. With 4 points that is points 1 and 2, with 5 points
            // also 1 and 2.
            JGeometry jGDebut = get3DPointAt(getNumPoints()/2 - 1);
            JGeometry jGFin   = get3DPointAt(getNumPoints()/2);
            x1 = jGDebut.getFirstPoint()[0];
            y1 = jGDebut.getFirstPoint()[1];
            z1 = jGDebut.getFirstPoint()[2];        

            x2 = jGFin.getFirstPoint()[0];
            y2 = jGFin.getFirstPoint()[1];
            z2 = jGFin.getFirstPoint()[2];
            
            double x = (x1 + x2) * 0.5;
            double y = (y1 + y2) * 0.5;
            double z = (z1 + z2) * 0.5;
            jgPt = new JGeometry(x,y,z, getSRID());
            return jgPt;
            } // end if
        /* TODO : should throw an exception id incorrect type and return
         * null in boolean case
         */
        jgPt = Spatial.polygonCenterOfMass3d(getRingAt(0,false).getOrdinatesArray());
        return jgPt;
        } // end method


    /**
     * Only lines and multilines have a length. Other types give 0.
     */
    public double getLength()
        {
        double dLength = 0.0;
        if (getGType() == 2 || getGType() == 6) // Curve or multiple curve string
            {
            List listSeg = getSegments();
            for (int i = 0; i < listSeg.size(); i ++)
                {
                dLength += getLengthOfLineString (((List)listSeg.get(i))); // Any dimension accepted (2D or 3D)
                }//end for
            }// end if  
        return (dLength);
        } // end method
    public double getLength2D()
        {
        double dLength = 0.0;
        if (getGType() == 2 || getGType() == 6) // Curve or multiple curve string
            {
            List listSeg = getSegments();
            for (int i = 0; i < listSeg.size(); i ++)
                {
                dLength += getLength2DOfLineString (((List)listSeg.get(i))); // Any dimension accepted (2D or 3D)
                }//end for
            }// end if
        return (dLength);
        } // end method
    private double getLengthOfLineString (List listSegs)
        {          
        double dLength = 0;  
        int nDimension = getDimensions();
        for (int i = 0; i < listSegs.size(); i ++)
            {
            if (nDimension == 2)
                {
                dLength += ((Segment)listSegs.get(i)).getLength();
                }
            else // 3 D
                {
                JGeometry jGTemp3D = (JGeometry)listSegs.get(i);
                // In 3D only segments of line type count, as straight distances between their
                // ends.
                if (jGTemp3D.getType() == 2)
                    {
                    dLength += Spatial.distance3D(jGTemp3D.getFirstPoint(), jGTemp3D.getLastPoint()); 
                    }// end if
                }//end if
            }//end for
        return dLength;
        } // end method
    /**
     * Same as getLengthOfLineString, with z ignored.
     */
    private double getLength2DOfLineString (List listSegs)
        {
        double dLength = 0;
        int nDimension = getDimensions();
        for (int i = 0; i < listSegs.size(); i ++)
            {
            if (nDimension == 2)
                {
                dLength += ((Segment)listSegs.get(i)).getLength();
                }
            else // 3 D
                {                
                JGeometry jGTemp3D = (JGeometry)listSegs.get(i);
                JPoint temp[] = {new JPoint(0, 0), new JPoint(0, 0)};
                if (jGTemp3D.getType() == 2)
                    {
                    temp[0].set(jGTemp3D.getFirstPoint()[0], jGTemp3D.getFirstPoint()[1]);
                    temp[1].set(jGTemp3D.getLastPoint()[0], jGTemp3D.getLastPoint()[1]);
                    dLength += temp[0].distanceTo(temp[1]);
                    }// end if
                }//end if
            }
        return dLength;
        } // end method

    /**
     * Rings are added with their signs, so holes stored clockwise reduce the area.
     */
    public double getArea() throws EqualPointsException
    {
        double dArea = 0.0;
        if( getGType() == 3 || getGType() == 7 )
        {
            List<List<Object>> listRings = getSegments();
            for( int i = 0; i < listRings.size(); i++ )
            {
                dArea += calculateRingArea( listRings.get( i ) );
            }//end for
        }//end if
        return dArea;
    }//end method

    private double calculateRingArea( List listSegs ) throws EqualPointsException
    {
        double dArea = 0.0;
        double dAreaOverChord = 0.0;
        int nDimension        = getDimensions();
        Vector3d oVSum        = new Vector3d( 0, 0, 0 );
        for( int i = 0; i < listSegs.size(); i++ )
        {
            if( nDimension == 2 )
            {
                Segment oTempSeg = ( Segment )listSegs.get( i );
                // Shoelace term over the chord. The unit square (0,0),(1,0),(1,1),(0,1) sums to 2,
                // which gives 1 after halving.
                dArea += ( oTempSeg.getStartPoint().getX() * oTempSeg.getEndPoint().getY() ) - ( oTempSeg.getEndPoint().getX() * oTempSeg.getStartPoint().getY() );
                if( oTempSeg.getType() == Segment.SEGMENT_TYPE_ARC )
                {
                    dAreaOverChord += ( ( ArcSegment )oTempSeg ).getAreaOverChord();
                }//end if
            }//end if
            else
            {
                JGeometry jGTemp3D = ( JGeometry )listSegs.get( i );
                double[] dTemp = jGTemp3D.getFirstPoint();
                Vector3d oV = new Vector3d( dTemp[0], dTemp[1], dTemp[2] );
                dTemp = jGTemp3D.getLastPoint();
                oV = oV.crossProduct( new Vector3d( dTemp[0], dTemp[1], dTemp[2] ) );
                oVSum = oVSum.add( oV );
            } //end if
        }//end for
        // In 3D the ring's sign is that of its normal's largest component, so a hole running
        // against its outer ring subtracts.
        if( nDimension == 3 )
            dArea = oVSum.length() * Math.signum( Math.abs( oVSum.getZ() ) >= Math.max( Math.abs( oVSum.getX() ), Math.abs( oVSum.getY() ) ) ? oVSum.getZ()
                                                : Math.abs( oVSum.getX() ) >= Math.abs( oVSum.getY() ) ? oVSum.getX() : oVSum.getY() );
        // Only the shoelace sum is halved. Areas over chords are already full areas.
        dArea *= 0.5;
        return ( dArea + dAreaOverChord );
    }//end method

    }//end class
