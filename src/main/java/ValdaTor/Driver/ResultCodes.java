/*
 * Named result codes; noError is the 0L success value the driver methods return.
 */
package ValdaTor.Driver;

public abstract class ResultCodes {
	public static final long noError = 0L;
	public static final long unknownError = 957L; // 0x3bdL
}
