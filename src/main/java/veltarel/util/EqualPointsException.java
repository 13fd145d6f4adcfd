/*
 * A VeltarelException subtype that carries only a message and adds no state of its own.
 */
package veltarel.util;

public class EqualPointsException extends VeltarelException
{
	public EqualPointsException(final String msg)
	{
		super(msg);
	}
	
	private static final long serialVersionUID = 3201700497946618444L;
}
