package me.welretor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (not a test: `mvn test` leaves it out):
 * <pre>mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false</pre>
 * Starts the stand-in server and the app from its launcher under Robolectric, lets the app go
 * through its own flow (with no one typing it stops on the email screen), and saves a picture of
 * each screen it reaches under target/screens/, printing the activity shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final File SCREENS = new File("target/screens");
    private static int sShots;

    @BeforeClass
    public static void server() throws IOException {
        AppRun.server();
    }

    @Test
    public void start() {
        AppRun.screenListener = new AppRun.ScreenListener() {
            @Override
            public void onShown(Activity activity) {
                save(activity);
            }
        };
        try {
            save(AppRun.launch().current());
        } finally {
            AppRun.screenListener = null;
        }
    }

    /**
     * Saves the activity's window as a PNG, unless it shows nothing of its own.
     */
    static void save(Activity activity) {
        View window = activity.getWindow().getDecorView();
        if (((ViewGroup) window.findViewById(android.R.id.content)).getChildCount() == 0) {
            return;
        }
        if (window.getWidth() == 0) {
            // Not laid out yet: the window takes the whole display, as the window manager gives it.
            DisplayMetrics display = activity.getResources().getDisplayMetrics();
            window.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, display.widthPixels, display.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        File file = new File(SCREENS, String.format("%02d-%s.png", ++sShots, activity.getClass().getSimpleName()));
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("Shown: " + activity.getClass().getName() + " -> " + file);
    }
}
