package veltarel.management;

import veltarel.util.VeltarelException;

/**
 * This exception is thrown, if there is not enough free 
 * space on any table space.
 */
public class OutOfTableSpaceException extends veltarel.util.VeltarelException {
    
    private static final long serialVersionUID = 4436053348263276906L;
    
    /**
     * Only the message text is kept; no cause is attached.
     */
    public OutOfTableSpaceException(String msg) { super(msg); }
    
}
