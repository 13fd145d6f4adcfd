package veltarel.feature;

import veltarel.util.VeltarelException;

/**
 * Exception is thrown if class name is too long.
 */
public class FeatureClassNameToLongException extends VeltarelException {

    /**
     * Version id for serialization versioning.
     */
    private static final long serialVersionUID = 8175583405647614403L;

    /**
     * Create a new exception for long feature class name.
     * @param _msg Message describes an error.
     */
    public FeatureClassNameToLongException(String _msg) {
        // Extends VeltarelException directly rather than FeatureException, so handlers that catch
        // FeatureException do not see it.
        super(_msg);
    }

}
