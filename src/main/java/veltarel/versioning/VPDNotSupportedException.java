package veltarel.versioning;

import veltarel.util.VeltarelException;

/** Exception for Virtual Private Database violations. */
public class VPDNotSupportedException extends VeltarelException {

    private static final long serialVersionUID = 7581311635097539758L;

    /**
     * @param message_sp
     */
    public VPDNotSupportedException(String message_sp) {
        // Thrown by Job.addPolicy and Job.dropPolicy when the database reports error code 439.
        super(message_sp);
    }
}
