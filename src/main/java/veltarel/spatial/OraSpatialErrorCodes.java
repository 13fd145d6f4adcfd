package veltarel.spatial;

/**
 * Oracle Spatial exceptions get Oracle error codes. This class enumerates the codes.
 */
public class OraSpatialErrorCodes {

    /**
     * Holds only constants, so the private constructor prevents instances. Compare these against
     * SQLException.getErrorCode().
     */
    private OraSpatialErrorCodes() {}

    /** 
     * ORA-13348 (polygon boundary is not closed)
     */
    public static final int PolygonBoundaryIsNotClosed = 13348;

    /** 
     * ORA-13349 (polygon boundary crosses itself)
     */
    public static final int PolygonBoundaryCrossesItself = 13349;
    
    /** 
     * ORA-13356 (adjacent points in a geometry are redundant)
     */
    public static final int AdjacentPointsAreRedundant = 13356;
    
    /** 
     * ORA-13367 (wrong first element orientation for interior and exterior rings)
     */
    public static final int WrongOrientationForInteriorExteriorRings = 13367;
}
