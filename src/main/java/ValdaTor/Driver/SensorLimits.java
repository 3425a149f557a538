/*
 * Holds shared constants only: a retry limit of 15 and three byte mode values.
 */
package ValdaTor.Driver;

public abstract class SensorLimits {
  public static final int MAX_RETRIES = 15;

  public static final byte MODE_OFF = 0;

  public static final byte MODE_FIVE = 5;

  public static final byte MODE_HUNDRED = 100;
}
