package veltarel.spatial;

import veltarel.util.VeltarelException;

/**
 * An exception that occurs when a geometry is requested but no geometry corresponding to the requested criteria
 * is available. 
 */
public class NoGeometryFoundException extends VeltarelException {

    /**
     * An explicit serialVersionUID keeps serialized instances compatible across recompiles.
     */
    private static final long serialVersionUID = -4487281708607339424L;
    
    public NoGeometryFoundException(String message) {
        super(message);
    }
}
