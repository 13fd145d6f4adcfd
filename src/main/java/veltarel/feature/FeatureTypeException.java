/*
 * Message-only FeatureException subtype, listed among the exceptions addRules declares.
 */
package veltarel.feature;

public class FeatureTypeException extends FeatureException {
    private static final long serialVersionUID = 4291787005399114201L;

    public FeatureTypeException(String message) {
        super(message);
    }
}
