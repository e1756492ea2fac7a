/*
 * Callback that receives an integer index from whatever notifies it.
 */
package app.screens;

public interface IndexListener
{
    void onIndexSelected(int index);
}
