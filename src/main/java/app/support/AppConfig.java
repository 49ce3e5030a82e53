/*
 * Mutable static settings with defaults: a file prefix of crash and empty info lines, while the
 * files path stays null until it is set.
 */
package app.support;

/**
 * Where and how CrashReporter writes its report; filled in by the application at start.
 */
public class AppConfig {
    public static String fileNamePrefix = "crash";
    public static String filesPath;
    public static String firstInfoLine = "";
    public static String secondInfoLine = "";
    public static String thirdInfoLine = "";
}
