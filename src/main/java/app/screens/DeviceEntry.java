/*
 * Groups a slot, a channel and four text values as public fields.
 */
package app.screens;

public class DeviceEntry
{
    public int slot;
    public int channel;
    public String value;
    public String label;
    public String name;
    public String number;
}
