/*
 * Another IntersectionException subtype with no state beyond the message handed upward.
 */
package veltarel.intersection;

public class DifferentSRIDException extends IntersectionException
{
	private static final long serialVersionUID = 8212574760973079267L;
	
	public DifferentSRIDException(String message)
	{
		super(message);
	}

}
