/*
 * Holds device settings as public fields, all starting at zero, with no methods, so callers read
 * and assign each field directly.
 */
package ValdaTor.Driver;

public class DeviceSettings {

    public short productId;
    public byte 	modeA = 0;
    public byte	modeB = 0;
    public short 	timeout = 0;
    public byte 	retryCount = 0;
    public byte 	brightness = 0;
    public byte 	contrast = 0;
    public byte 	gain = 0;
    public short	frameRate = 0;
    public short	exposure = 0;
    public byte 	flagK = 0;
    public byte 	flagL = 0;
    public byte 	flagM = 0;
    public byte 	flagN = 0;
}
