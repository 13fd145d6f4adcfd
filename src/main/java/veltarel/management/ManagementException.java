package veltarel.management;

import veltarel.util.VeltarelException;

/**
 * This exception is thrown, if any error occurs during the 
 * management part of VELTAREL
 */
public class ManagementException extends veltarel.util.VeltarelException {
    
    private static final long serialVersionUID = -8292476226259308425L;
    
    /**
     * Only the message text is kept; no cause is attached.
     */
    public ManagementException(String msg) { super(msg); }
    
}
