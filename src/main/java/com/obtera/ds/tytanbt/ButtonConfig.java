/*
 * Plain holder for one configurable button's settings: display strings, icon, kind, enabled flag,
 * progress maximum, buffer size, position and a list of PhoneEntry commands, each with a default.
 */
package com.obtera.ds.tytanbt;

import java.util.Vector;

import app.screens.PhoneEntry;

public class ButtonConfig {
    public String             name      = "";
    public String             text      = "";
    public String             label     = "";
    public String             description = "";
    public String             value     = "";
    public int                iconResId = R.drawable.aux_icon_1;
    public int                kind      = 0;
    public boolean            enabled = false;
    public int progressMax = 100;
    public int bufferSize = 512;
    public Vector<PhoneEntry> commands  = new Vector<PhoneEntry>();
    public int position = 0;

    /**
     * The constructor is package-private, so only classes in this package can create one.
     */
    ButtonConfig() { commands.clear(); }
}
