package veltarel.topology.network;

import veltarel.util.VeltarelException;

/**
 * Provides helper methods for simplification of validation taskes.
 *
 */
public abstract class ConstructorBreaker {

  /**
   * Supresses constructor execution if impossible.
   * This is done by throwing an appropriate exception
   * and it was made secure by forcing an check to be
   * done as a condition. This feture allows us doing
   * invalid arguments checks in the constructor.
   *
   * @param bBreakchek Determines if exception should be thrown
   * @param breakingText Exception message
   * @return <code>true</code>
   * @throws VeltarelException if <code>bBreakchek</code> is <code>true</code>
   */
  public static boolean conditionallyThrow(boolean bBreakchek, String breakingText)
      throws VeltarelException {
    // Returns true so the call can stand as an argument inside a super(...) call, where no
    // statement may run first.
    if ( bBreakchek ) {
      throw new VeltarelException(breakingText);
    }
    return true;
  }

}
