/*
 * run() opens Home and, when a page title is given, that page. show() idles, prints the texts of
 * visible TextViews depth-first from the decor view, then draws the decor view into an ARGB_8888
 * bitmap saved as PNG. Native graphics mode makes the draw produce real pixels, and the qualifiers
 * fix the screen size that the bitmap takes.
 */
package com.mivorio.dev794332.app950418;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: opens the home screen, prints what it shows and writes
 * target/home.png; with -Dpage=<title> it then taps that page, lets it load and does the same
 * (target/page.png). Run: mvn -B -o test -Dtest=RunApp [-Dpage="Evening Tones"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {
    @Test
    public void run() throws Exception {
        Activity home = Robolectric.setupActivity(Home.class);
        show(home, "home");
        String page = System.getProperty("page");
        // With no page property, only the home screen is shown.
        if (page == null || page.isEmpty()) return;
        ListView list = (ListView) home.findViewById(R.id.pages);
        for (int i = 0; i < list.getCount(); i++) {
            // Every list item equal to the title is clicked, with its position passed as both
            // position and id; if none matches, nothing is clicked.
            if (page.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
        }
        show(Pages.open(home), "page");
    }

    /** Prints the texts of the screen's visible views and writes target/NAME.png. */
    static void show(Activity activity, String name) throws Exception {
        // Pages.idle runs first, so the texts and pixels are read after it has run.
        Pages.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root);
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or the stream
        // cannot be opened.
        FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(written to target/" + name + ".png)");
    }

    private static void print(View v) {
        // An invisible or gone view is skipped together with its whole subtree, and empty texts
        // are not printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
