package veltarel.feature;

/**
 * Exception in a class of features.
 */
public class FeatureClassException extends FeatureException {

    /**
     * Version id for serialization versioning.
     */
    private static final long serialVersionUID = 896774615245424480L;

    /**
     * Create a new exception in a feature class.
     * @param _msg Exception message.
     */
    public FeatureClassException(String _msg) {
        // The message is passed unchanged to FeatureException; no cause is attached.
        super(_msg);
    }
}
