/*
 * Holds two package-name strings in public static fields that are not final.
 */
package app.screens;

public class PackageNames
{
    public static String PARK_PACKAGE    = "com.obtera.ds.park";
    public static String HISTORY_PACKAGE = "com.obtera.ds.history";
}
