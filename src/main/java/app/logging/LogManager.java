package app.logging;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Loggers are configured lazily on first getLogger, from properties built in code rather than a
 * file.
 */
public class LogManager
{
  /**
   * Set only at the end of configure, so a configure call that ends early leaves it false and the
   * next getLogger tries again.
   */
  private static boolean configured = false;

  /**
   * Use standard directory prefix values.
   */
  private static final String logDirPrefix = "/var/";

  /**
   * Use the same log directory name for all runs.
   */
  private static final String logDirName = "logs";

  /**
   * Use a consistent set logging pattern for all loggers.
   */
  private static final String logPatternFormat = "<%d> <%5p> (%F:%L) <%m>%n";

  /**
   * Use standard logging level for all loggers.
   */
  private static final String defaultLogLevel = "debug";

  /**
   * Logger definitions.
   */
  private static Map loggerNames = new HashMap();

  /**
   * Each name becomes the logger name, appender key and file name; "security" gives
   * log4j.appender.security and ${LOG_PATH}/security.log.
   */
  static
  {
    loggerNames.put(LoggerType.ROOT_LOGGER, "root");

    loggerNames.put(LoggerType.SECURITY_LOGGER, "security");
  }

  /**
   * Retrieve access to specified logger.
   * @param loggerType defined logger type
   * @return logger object
   */
  public static Logger getLogger(LoggerType loggerType)
  {
    if (!configured)
    {
      configure();
    }

    Logger logger = null;

    // Only ROOT_LOGGER is special-cased; every other type resolves to the "security" logger.
    switch (loggerType)
    {
      case ROOT_LOGGER:
        logger = Logger.getRootLogger();
        break;

      default:
        logger = Logger.getLogger(((String) loggerNames.get(LoggerType.SECURITY_LOGGER)));
    }

    return (logger);

  }

  /**
   * Reset and reconfigure logging.
   */
  public static void reset()
  {
    // Cleared first because configure returns at once while the flag is set.
    configured = false;

    configure();
  }

  /**
   * Configure the application to send output into log files.
   * @param properties reference to loader properties
   * @param loggerName logger handle name
   */
  private static void configureAppender(Properties properties, String loggerName)
  {
    // For "security": appender key log4j.appender.security, handle <SECURITY>, file
    // ${LOG_PATH}/security.log.
    String appenderKey = "log4j.appender." + loggerName;
    String logHandle = "<" + loggerName.toUpperCase() + ">";
    String logFile = "${LOG_PATH}" + File.separator + loggerName + ".log";

    //
    // Root logger uses slightly different setup
    //
    if (loggerName.equalsIgnoreCase("root"))
    {
      properties.setProperty("log4j.rootLogger", "${LOG_LEVEL}, stdout, " + loggerName);
      logFile = "${LOG_PATH}" + File.separator + "root.log";
      // Root file lines carry the same <SECURITY> tag as the security and console output.
      logHandle = "<SECURITY>";
    }
    else
    {
      // Additivity stays at its default, so security events also reach the root's stdout and
      // root.log appenders.
      properties.setProperty("log4j.logger." + loggerName, "${LOG_LEVEL}, stdout, " + loggerName);
    }

    System.out.println("Configuring " + loggerName + " logger to log output to: " + logFile);

    //
    // Configure Log4J file output
    //
    properties.setProperty(appenderKey, "${LOG_APPENDER}");
    properties.setProperty((appenderKey + ".File"), logFile);
    properties.setProperty((appenderKey + ".DatePattern"), "'.'yyyy-MM-dd");
    properties.setProperty((appenderKey + ".Append"), "true");
    properties.setProperty((appenderKey + ".layout"), "${LOG_LAYOUT}");
    // Yields e.g. "<SECURITY> <%d> <%5p> (%F:%L) <%m>%n" once ${LOG_PATTERN} is substituted.
    properties.setProperty((appenderKey + ".layout" + ".ConversionPattern"), (logHandle + " ${LOG_PATTERN}"));
  }

  /**
   * Configure logging for the different components.
   */
  private static void configure()
  {
    if (configured)
    {
      return;
    }

    Properties properties = new Properties();

    //
    // Configure the global settings
    //
    properties.setProperty("log4j.reset", "true");
    // With a "/" separator this gives "/var//logs".
    properties.setProperty("LOG_PATH", (logDirPrefix + File.separator + logDirName));
    properties.setProperty("LOG_PATTERN", logPatternFormat);
    properties.setProperty("LOG_LEVEL", defaultLogLevel);
    properties.setProperty("LOG_LAYOUT", "org.apache.log4j.PatternLayout");
    properties.setProperty("LOG_APPENDER", "org.apache.log4j.DailyRollingFileAppender");

    //
    // Configure the standard console output logging
    //
    properties.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
    properties.setProperty("log4j.appender.stdout.layout", "${LOG_LAYOUT}");
    // The console tags every line <SECURITY>, whichever logger wrote it.
    properties.setProperty("log4j.appender.stdout.layout.ConversionPattern", ("<SECURITY> ${LOG_PATTERN}"));

    //
    // Setup appender for each logger type
    //
    Collection loggerTypes = loggerNames.values();

    // HashMap order is unspecified, so appenders may be set up, and announced, in any order.
    for (Object loggerType : loggerTypes)
    {
      configureAppender(properties, ((String) loggerType));
    }

    // log4j.reset makes this replace any earlier configuration rather than add to it.
    PropertyConfigurator.configure(properties);

    configured = true;
  }
}
