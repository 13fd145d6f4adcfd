package veltarel.feature;

import veltarel.util.VeltarelExceptionCode;

/**
 * The message is looked up by this number in VeltarelExceptionCode.
 */
public class InvalidParameterCountException extends FeatureException {

    private static final long serialVersionUID = 5203672408838940100L;

    public InvalidParameterCountException(int formatArgumentNumber) {
        super(VeltarelExceptionCode.getErrorMessage(formatArgumentNumber));
    }
}
