/*
 * Launches MainActivity under Robolectric with native graphics, advances the main looper by two
 * seconds of fake time so posted and delayed work runs, then prints every visible non-empty
 * TextView text and renders the window's decor view into target/screen.png. It asserts nothing;
 * its output is the printed text and the image.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app on the Robolectric host (no device here): builds the launcher, runs the main
 * looper a while, prints the visible texts and saves target/screen.png. Not part of the test run;
 * see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idleFor moves the paused main looper's clock forward, running tasks due within two
        // seconds; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        print(root);
        // setup() has laid out the decor view, so its width and height are the window size; a zero
        // size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private void print(View view)
    {
        // A view that is not VISIBLE is skipped with all its children, so text in hidden or gone
        // subtrees is not printed.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
