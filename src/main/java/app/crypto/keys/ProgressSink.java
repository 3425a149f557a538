/*
 * Receives progress callbacks during stream encryption; getBlockSize sets how often reports are
 * made.
 */
package app.crypto.keys;

public interface ProgressSink {

	public long getBlockSize();
	public void reportProgress(long processed, long total, long bytesSinceLastReport);

}
