package app.logging;

/**
 * Each constant needs a name entry in LogManager's map to get an appender.
 */
public enum LoggerType
{
  /**
   * Default logger.
   */
  ROOT_LOGGER,

  /**
   * Security operations logger.
   */
  SECURITY_LOGGER;
}
