/*
 * Boots the app in Robolectric the way the launcher would, walks it from the first screen to the
 * control screen, and prints each screen it reaches. The launch intent comes from the package
 * manager, and start turns each intent into a fully set-up activity. The main looper is idled by
 * hand between steps, because Robolectric runs posted work only when told to. Native graphics mode
 * is what lets the final draw produce real pixels for the PNG.
 */
package com.fl.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (MyApplication, then the manifest's launcher activity), agrees to
 * the privacy tip, follows to the control screen, prints it and draws it to target/control-screen.png.
 * Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The control screen binds the scan service, and Robolectric resolves that binding only if
        // a service was registered for it beforehand.
        Lights.hostScanService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = start(launch);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Showing: " + first.getClass().getSimpleName() + " with the tip \"" + shadowOf(tip).getTitle() + "\"");
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is posted to the main looper; 200 ms of simulated time lets
        // it run, so the next started intent gets recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Robolectric records started intents but does not launch them, so the control screen is
        // built here from the intent the first screen issued.
        Activity control = start(shadowOf(first).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + control.getClass().getSimpleName() + (first.isFinishing() ? " (first screen closed)" : ""));
        View root = control.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 pixel size whatever the window reports, and the layout
        // pass is needed before draw so the views have bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; if target does not exist, the
        // stream constructor throws.
        File png = new File("target/control-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // Needs an explicit intent: a null component would throw here, before any activity is
        // built.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
