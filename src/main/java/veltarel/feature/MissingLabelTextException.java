/*
 * A feature exception that takes no arguments; its message is always looked up from the
 * MISSING_LABEL_TEXT error code.
 */
package veltarel.feature;

import veltarel.util.VeltarelExceptionCode;

public class MissingLabelTextException extends FeatureException
{
    private static final long serialVersionUID = 5633340540257568717L;

    public MissingLabelTextException()
    {
        super( VeltarelExceptionCode.getErrorMessage( VeltarelExceptionCode.MISSING_LABEL_TEXT ) );
    }
}
