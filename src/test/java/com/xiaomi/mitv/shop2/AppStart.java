/*
 * Starts the app the way the launcher does and prints the resulting screen; it is not an assertion
 * test. An ACTION_MAIN/LAUNCHER intent restricted to the app's package resolves the launcher
 * activity from the real manifest. After a fixed wait for data to load, the visible view tree is
 * dumped to stdout with ids and texts. The decor view is then drawn into a 1920x1080 bitmap and
 * saved as PNG. The native graphics mode and the xhdpi 960x540 dp qualifiers give the 1920x1080 px
 * the app's layouts are sized for.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (not part of the test suite): ShopTestBase starts the stand-in
 * server with the data file named by -Dshop.data before the app starts; this launches the
 * launcher activity with the real App and manifest, and prints what the screen shows; also writes
 * target/screen.png. It runs at the TV's screen: 960x540 dp at xhdpi, the 1920x1080 px that the
 * code's own sizes are for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class AppStart extends ShopTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.xiaomi.mitv.shop2");
        Activity activity = launch(intent).get();
        View root = activity.getWindow().getDecorView();
        // The predicate becomes true only on its 121st call, counted in the static sCalls. The
        // wait therefore lasts a fixed number of waitFor polls (or waitFor's own limit), whatever
        // the screen shows. The boolean result is ignored.
        waitFor(() -> ++sCalls > 120); // a few seconds for the screen to load its data
        System.out.println("=== " + activity.getClass().getName() + " ===");
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        // EXACTLY specs at 1920x1080 px force the decor view to fill the bitmap, whatever size the
        // window was laid out at. The layout call places it at the origin before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there or
        // the stream fails to open.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screen.png ===");
    }

    /**
     * A counter read only by the wait predicate in start; it is never reset, so it counts across
     * the single run.
     */
    private static int sCalls;

    /**
     * Depth-first dump of the view tree. A view that is not VISIBLE is skipped together with its
     * whole subtree, and each level adds two spaces of indent. TextViews also print their text in
     * quotes.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Ids of 0 or less (View.NO_ID is -1) print no name. Positive ids that are not resources
        // also end up blank through safeName.
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for ids not
     * defined as resources, such as generated ones. The empty string makes print leave the id out.
     */
    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
