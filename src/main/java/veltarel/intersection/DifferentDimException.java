/*
 * IntersectionException subtype that only passes its message to the parent constructor.
 */
package veltarel.intersection;

public class DifferentDimException extends IntersectionException
{
	private static final long serialVersionUID = 230047360762114145L;
	
	public DifferentDimException(String message)
	{
		super(message);
	}
}
