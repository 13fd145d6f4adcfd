/*
 * A FeatureException subtype carrying only a message, so callers can catch this column case
 * separately.
 */
package veltarel.feature;

public class ColumnAlreadyExistsException extends FeatureException
{
	private static final long serialVersionUID = -3245097946902384436L;

	public ColumnAlreadyExistsException(String message)
    {
        super(message);
    }
}
