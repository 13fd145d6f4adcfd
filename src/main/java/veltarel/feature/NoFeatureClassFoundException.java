/*
 * A feature exception that hands the caller's message straight to its FeatureException parent.
 */
package veltarel.feature;

public class NoFeatureClassFoundException extends FeatureException
{

    private static final long serialVersionUID = 8421582259652625249L;

    public NoFeatureClassFoundException( String a_message )
    {
        super( a_message );
    }

}
