package veltarel.management;

import veltarel.util.VeltarelException;

/**
 * This exception is thrown, if there is no entry for the class configuration
 * on the table <code>version_of_tb_sys</code>
 */
public class NoEntryOnVersionOfTBSys extends veltarel.util.VeltarelException {
    
    private static final long serialVersionUID = -980753147723396278L;
    
    /**
     * Only the message text is kept; no cause or error code is attached.
     */
    public NoEntryOnVersionOfTBSys(String msg) { super(msg); }
    
}
