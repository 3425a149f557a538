/*
 * Declares version and status queries and a block send with optional response.
 */
package ValdaTor.Driver;

public interface DeviceTransport {
    public abstract long getVersion();

    public abstract long getStatus();

    public abstract long sendBlock(int cmd, byte[] buffer, int size, boolean getResponse);


}
