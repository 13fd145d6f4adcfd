package veltarel.versioning;

import veltarel.util.VeltarelException;

/** Versioning Exception Wrapper */
public class VersioningException extends VeltarelException {

    private static final long serialVersionUID = 4649964591853101751L;

    /**
     * Constructor. Attaches message to exception.
     * Display in User Interface via Exception.getMessage()
     * @param message_sp message that is to be attached to exception.
     */
    public VersioningException(String message_sp) {
        // Thrown by JobPerimeter.createTopologyPerimeter when a topology perimeter could not be
        // queued.
        super(message_sp);
    }
}
