package veltarel.intersection;

import veltarel.util.VeltarelException;

/**
 * class for exceptions raised in intersection classes
 */
public class IntersectionException extends VeltarelException {

  /**
   * Fixed value so serialized instances stay compatible when the class is recompiled.
   */
  private static final long serialVersionUID = 4624054151002018643L;

    /**
     * constructor
     * 
     * @param s Exception description
     */
    public IntersectionException(String s) {
        super(s);
    }
}
