package ValdaTor.FDxSDKPro;

/**
 * Stand-in for the ValdaTor scanner library's device information (not served anywhere): only the
 * image size that the app reads.
 */
public class SGDeviceInfoParam {
    public int imageWidth;
    public int imageHeight;
}
