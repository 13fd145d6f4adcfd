package veltarel.topology;

import veltarel.util.VeltarelException;

/**
 * Exception raised while performing validations on topology.
 *
 */
public class TopologyException extends VeltarelException {

  /** Serialization seed */
  private static final long serialVersionUID = -6434545967695360053L;

  /**
   * Creates a new exception with the given detail message.
   * @param message Message of bubbled exception
   */
  public TopologyException(final String message) {
    // Only the message is kept; no cause is attached.
    super(message);
  }

}
