/*
 * A FeatureException subtype carrying only a message, for compound errors.
 */
package veltarel.feature;

public class CompoundException extends FeatureException
{

	private static final long serialVersionUID = 2174367970803619892L;

public CompoundException(String msg)
    {
        super(msg);
    }

}
