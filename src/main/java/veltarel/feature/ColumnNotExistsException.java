/*
 * A FeatureException subtype carrying only a message, caught apart from others.
 */
package veltarel.feature;

public class ColumnNotExistsException extends FeatureException
{
	private static final long serialVersionUID = 5886370626166529539L;

	public ColumnNotExistsException(String msg)
	{
		super(msg);
	}
}
