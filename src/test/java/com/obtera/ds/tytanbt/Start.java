/*
 * Draws the decor view into a bitmap of its laid-out size, saves the bitmap as a PNG, then walks
 * the view tree and prints the visible texts. It does the same for the latest dialog if that
 * dialog is still showing. AppRun.carModule runs before AppRun.start, so the module is there from
 * the app's first moment.
 */
package com.obtera.ds.tytanbt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric: launches MainActivity as Android would, grants what
 * the manifest asks for, with the car-module stand-in beside it, lets the app settle, then writes
 * target/screen.png and prints the texts on the screen. Run with the README's start command; it
 * checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The car's alarm module stands beside the phone, in range and not paired yet.
        AppRun.carModule();
        ActivityController<MainActivity> controller = AppRun.start();
        AppRun.settle(3000);
        View root = controller.get().getWindow().getDecorView();
        // The size is kept at least 1×1 because Bitmap.createBitmap rejects a zero width or
        // height, which a view that has not been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or opening the stream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
        printTexts(root);
        // The latest dialog may already have been dismissed, hence the isShowing check.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Visits views depth first in child order. An INVISIBLE or GONE view hides its whole subtree,
     * and Buttons print too because they are TextViews.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
