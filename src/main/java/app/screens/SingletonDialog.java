package app.screens;

import android.app.AlertDialog;

public class SingletonDialog extends AlertDialog
{
    public static SingletonDialog instance; //might be null, if not yet created

    /**
     * Protected, so only subclasses or same-package code can construct it.
     */
    protected SingletonDialog()
    {
        super(null);
    }
}
