/*
 * Finds the segment in a list that lies nearest to a point. Distance is measured to the point's
 * projection on the segment when one exists, and otherwise to the nearer end point. locate is the
 * only way to get an instance. It scans all segments once and stores the index of the winner, a
 * sub-segment index that it always sets to 0, and the winner's projection in public final fields.
 */
package veltarel.spatial;

import java.util.List;

import veltarel.util.EqualPointsException;

/**
 * Lokalisiert den JGeometry Line/ArcSegment in einer Liste von Segmenten, dessen Abstand zu einem
 * Punkt im Bezug auf alle restlichen Segmente in der Liste am geringsten ist.
 * Anschließend wird ein Punkt auf dieses gefundene Segment projiziert, der nächst gelegene Punkt auf dem Segment wird berechnet.
 */
class ClosestJSegmentLocator {
	/**
	 * Der Index des Segments
	 */
	public final int _bestSegmentIndex;
	/**
	 * Der Index des darunterliegenden SubSegments
	 */
	public final int _bestSubSegmentIndex;
	/**
	 * Der nächstgelegene Punkt
	 * bzw. null, falls keine Projektion existiert oder sie innerhalb der Toleranz an einem Segmentende liegt und ignoriert wird
	 */
	public final JPoint _projection;
	
	public static ClosestJSegmentLocator locate(List segments, JPoint point,
													double tolerance,
													boolean ignorePointsOnSegments) throws EqualPointsException {
		// Starting at MAX_VALUE lets the first segment with a finite distance win. An empty list
		// yields index 0 and a null projection.
		double minimalDistance = java.lang.Double.MAX_VALUE;
		double distance = java.lang.Double.MAX_VALUE;
		JPoint projection = null;
		JPoint bestProjection = null;
		int segmentIndex = 0;
		int subSegmentIndex = 0;

		for (int i = 0; i < segments.size(); i++) {
			// Every element must be a JGeometry.Segment, or the cast throws. Straight segments are
			// projected between their end points, and all other types are cast to ArcSegment.
			JGeometry.Segment segment = (JGeometry.Segment)segments.get(i);
			JPoint startPoint = segment.getStartPoint();
			JPoint endPoint = segment.getEndPoint();
	
			if(segment.getType() == JGeometry.Segment.SEGMENT_TYPE_STRAIGHT) {
				projection = point.projection(startPoint, endPoint);
			}
			else {
				projection = point.projection((JGeometry.ArcSegment)segments.get(i));
			}
			
			if (projection == null) {
				//Keine Projektion auf das Segment: Abstand zum naechsten Endpunkt.
				distance = Math.min(	JPoint.getDistance(startPoint, point),
										JPoint.getDistance(endPoint, point));
			} else {
				distance =  JPoint.getDistance(projection,	point);
				
				// When ignorePointsOnSegments is set, a projection within tolerance of either end
				// point is discarded. The distance is kept, so this segment can still win, with a
				// null projection.
				if(	(JPoint.getDistance(startPoint, projection) < tolerance) ||
					(JPoint.getDistance(endPoint, projection) < tolerance)) {
					if(ignorePointsOnSegments)
						projection = null;
				}
			}
			
			// The strict comparison means that on equal distances the earliest segment in the list
			// is kept.
			if (distance < minimalDistance) {
				minimalDistance = distance;
				segmentIndex = i;
				subSegmentIndex = 0;
				bestProjection = projection;
			}
		}
		
		return new ClosestJSegmentLocator(segmentIndex, subSegmentIndex, bestProjection);
	}

	private ClosestJSegmentLocator(int segmentIndex, int subSegmentIndex, JPoint projection){
		_bestSegmentIndex = segmentIndex;
		_bestSubSegmentIndex = subSegmentIndex;
		_projection = projection;
	}
}
