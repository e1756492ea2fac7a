package app.screens;

/**
 * Holds one phone number; DeviceConfigFragment sets it when editing finishes.
 */
public class PhoneEntry
{
    String number;  // number of the linked phone
}
