package veltarel.feature;

import veltarel.util.VeltarelException;

/**
 * Exception is thrown if feature class is not valid.
 */
public class FeatureClassNotValidException extends VeltarelException {

    /**
     * Version id for serialization versioning.
     */
    private static final long serialVersionUID = -2335721735730644248L;

    /**
     * Create invalid feature class exception.
     * @param description Message describes an error.
     */
    public FeatureClassNotValidException(String description) {
        // Extends VeltarelException directly, not FeatureException, so FeatureException handlers
        // do not catch it.
        super(description);
    }

}
