/*
 * Checks the first start: Home opens and the terms dialog shows. Accepting keeps the app running
 * and is remembered across a restart; declining finishes the activity.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOpensHomeAndAcceptedTermsAreNotAskedAgain() {
        ActivityController<MainActivity> run = AppRun.start();
        AppRun.settle(2000);
        assertNotNull(run.get().getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()));
        AlertDialog terms = AppRun.dialog(R.string.STR_TERMS_OF_USE_TITLE);
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(500);
        assertFalse(run.get().isFinishing());
        run.pause().stop().destroy();

        // start() resets statics but not stored settings, so no terms dialog here means the
        // acceptance was saved.
        ActivityController<MainActivity> again = AppRun.start();
        AppRun.settle(2000);
        assertNull(AppRun.dialog(R.string.STR_TERMS_OF_USE_TITLE));
        again.pause().stop().destroy();
    }

    @Test
    public void declinedTermsCloseTheApp() {
        ActivityController<MainActivity> run = AppRun.start();
        AppRun.settle(2000);
        AppRun.dialog(R.string.STR_TERMS_OF_USE_TITLE).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.settle(200);
        assertTrue(run.get().isFinishing());
        // Declining must also leave Common.firstRunFlag false.
        assertFalse(Common.firstRunFlag);
    }
}
