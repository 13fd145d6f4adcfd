/*
 * Feature-level exception that only passes a message to VeltarelException.
 */
package veltarel.feature;

import veltarel.util.VeltarelException;

public class FeatureException extends VeltarelException {

    private static final long serialVersionUID = -1234769408566496776L;

    public FeatureException(String message) {
        super(message);
    }
}
