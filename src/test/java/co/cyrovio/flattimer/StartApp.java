/*
 * Runs the app in a 360 by 640 dp window with native graphics and drains the main looper. It then
 * walks the visible view tree under frame_main, printing one line per view with its class, its id
 * entry name and any text, and renders the whole decor view into a bitmap for the PNG file.
 */
package co.cyrovio.flattimer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric plays the device, starts the app at MainActivity as the
 * launcher would, prints what the main screen shows and saves a picture of it to
 * target/main-screen.png. Not one of the tests (surefire picks up *Test classes only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the main-looper work posted during startup, so layout and any posted view changes
        // have run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("== " + activity.getString(R.string.app_name) + ": " + toolbar.getTitle());
        print(activity.findViewById(R.id.frame_main), "");

        // Width and height come from layout under the w360dp-h640dp qualifier, and NATIVE graphics
        // mode is what lets draw fill this bitmap with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; mkdirs creates target when it
        // is missing.
        File out = new File("target", "main-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== picture: " + out.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // The check comes before the recursion, so an INVISIBLE or GONE view is skipped together
        // with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints only its class name; any other view gets " #" plus its
        // resource entry name.
        String name = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + name + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level adds two spaces: frame_main prints at no indent, its children after
                // two spaces, and their children after four.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
