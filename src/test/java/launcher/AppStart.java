package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BackendServer;

/**
 * Starts the app as a device would (README, "Starting the app"; kept out of the test run): the
 * backend stand-in, the Application from the manifest, the LAUNCHER activity, the main looper, and
 * each activity the app starts. It prints what each screen shows and saves a PNG of it under
 * target/screens/. With -Dstart.from=checkNetWork it is a try of the later steps: it begins behind
 * the genuine-copy check, at the step the check hands on to (the check itself still refuses).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {
    /**
     * Matches the qualifiers; at Robolectric's default density one dp is one pixel.
     */
    private static final int W = 480;
    private static final int H = 800;
    private final File screens = new File("target/screens");
    private int shot;
    private String lastScreen = "";

    @Test
    public void start() throws Exception {
        BackendServer.start();
        // Screens from an earlier run are removed so numbering starts at 01. listFiles returns
        // null while the directory does not exist.
        File[] earlier = screens.listFiles();
        for (File file : earlier == null ? new File[0] : earlier) {
            file.delete();
        }
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = startActivity(launch);
        String from = System.getProperty("start.from", "");
        if (!from.isEmpty()) {
            System.out.println("[start] a try behind the genuine-copy check: calling " + from);
            // The check's dialog is dismissed so it stops being reported as the showing dialog.
            Dialog check = ShadowDialog.getLatestDialog();
            if (check != null) {
                check.dismiss();
            }
            // Only a no-argument method declared on the launched activity's own class is found,
            // not an inherited one.
            java.lang.reflect.Method step = current.getClass().getDeclaredMethod(from);
            step.setAccessible(true);
            step.invoke(current);
        }
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 40) * 1000;
        // Stops after start.seconds (default 40) or after 8 s with no change on screen. Each pass
        // gives background threads 50 ms of real time and advances the main looper by 100 ms.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 8000) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent with no component, such as a browser or system request, is only printed,
            // never started.
            if (next != null && next.getComponent() != null) {
                current = startActivity(next);
            } else if (next != null) {
                System.out.println("[start] the app asks for " + next + " (not an activity of the app)");
            }
            if (report(current)) {
                quietSince = System.currentTimeMillis();
            }
        }
        System.out.println("[start] end: " + current.getClass().getName() + (current.isFinishing() ? " (finishing)" : ""));
    }

    private Activity startActivity(Intent intent) throws Exception {
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[start] activity " + type.getName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        report(activity);
        return activity;
    }

    /** Prints and saves the screen when what it shows has changed; true then. */
    private boolean report(Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so it only counts while showing.
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        collect(activity.getWindow().getDecorView(), text);
        if (dialog instanceof AlertDialog) {
            text.append(" | dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" / ")
                    .append(shadowOf((AlertDialog) dialog).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                View button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    text.append(" [").append(((TextView) button).getText()).append("]");
                }
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            text.append(" | toast: ").append(toast);
        }
        // Only changed text counts as a new screen, so a change in pixels alone is not saved.
        if (text.toString().equals(lastScreen)) {
            return false;
        }
        lastScreen = text.toString();
        System.out.println("[screen] " + lastScreen);
        save(activity, dialog);
        return true;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            List<View> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                children.add(((ViewGroup) view).getChildAt(i));
            }
            for (View child : children) {
                collect(child, text);
            }
        }
    }

    private void save(Activity activity, Dialog dialog) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, W, H);
        if (dialog != null) {
            // Dims the page with black at alpha 110 of 255 beneath the dialog.
            canvas.drawColor(Color.argb(110, 0, 0, 0));
            View decor = dialog.getWindow().getDecorView();
            // The dialog is 40 px narrower than the screen, with 20 px on each side, and
            // vertically centred: a 300 px dialog is drawn at y = 250.
            decor.measure(View.MeasureSpec.makeMeasureSpec(W - 40, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            canvas.save();
            canvas.translate(20, (H - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // The two-digit counter keeps files in order up to 99, as in 03-<ActivityName>.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] saved " + file);
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        // The view is laid out at the full screen size before drawing, so the PNG shows the whole
        // window at 480×800.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
}
