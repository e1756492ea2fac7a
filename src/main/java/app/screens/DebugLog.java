/*
 * Offers static logging methods whose bodies are empty, so every call does nothing, whatever its
 * tag or message.
 */
package app.screens;

public class DebugLog
{
    public static void logInfo(String strTag, String strMessage)
    {
    }

    public static void logWarning(String strTag, String strMessage)
    {
    }

    public static void logError(String strTag, String strMessage)
    {
    }

    public static void logDebug(String strTag, String strMessage)
    {
    }

    public static void write(String strMessage)
    {
    }
}
