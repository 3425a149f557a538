package app.logging;

import app.crypto.keys.ProgressSink;

public class LogUtil
{
  static int maxChunk = 128;

  /**
   * Construct version information.
   * @return formatted version text
   */
  public static String getVersion()
  {

    StringBuilder results = new StringBuilder();

    results.append("v1.0");

    return (results.toString());

  }

  /**
   * Print a message to standard output.
   * @param message message to print
   */
  private static void print(String message)
  {
    System.out.println(message);
  }

  /**
   * Invoke progress sink with the latest progress metrics (if appropriate)
   * @param progressCallback progress sink object
   * @param totalBytes total number of bytes to be processed
   * @param lastReportedBytes total number of bytes processed since last progress report
   * @param progressReportInterval specified interval at which progress reports are to be made
   * @param currentProcessedBytes number of bytes processed thus far
   * @return true if progress report was made, otherwise false
   */
  public static boolean reportProgress(ProgressSink progressCallback, long totalBytes, long lastReportedBytes, long progressReportInterval, long currentProcessedBytes)
  {
    // Stays false when no callback is given, so a null sink never counts as a report.
    boolean reportSent = false;

    //
    // If callback registered, dispatch latest progress update as required
    //
    if (progressCallback != null)
    {
      // A report is due once the interval is reached, and always at or past the end; 300 of 1000
      // with interval 256 reports.
      if (((lastReportedBytes >= progressReportInterval) || (currentProcessedBytes >= totalBytes)))
      {
        // 750 of 1000 gives 75.0. With totalBytes 0 this is 0/0, NaN, reported as 0, or infinite
        // and capped to 100.
        double calcPercentComplete = ((((double) currentProcessedBytes) / ((double) totalBytes)) * 100.0);

        //
        // Cap the reported percentage at 100%
        //
        if (calcPercentComplete > 100.0)
        {
          calcPercentComplete = 100.0;
        }

        // The cast truncates, so 99.9 is reported as 99.
        progressCallback.reportProgress(totalBytes, currentProcessedBytes, ((long) calcPercentComplete));

        reportSent = true;
      }
    }

    // True tells the caller to restart its count of bytes since the last report.
    return (reportSent);

  }

  /**
   * Check to see if an object is not null.
   * @param object object to be evaluated
   * @return true if object is not null otherwise false
   */
  public static boolean isNotNull(Object object)
  {
    return (object != null);

  }
}
