package com.zenvoza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zenvoza.standin.StandInServer;
import com.zenvoza.utils.application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the README's start command: Robolectric stands in for the device. Starts the
 * server stand-in, launches the manifest's launcher activity, runs the main looper until it opens
 * the next screen (the home screen), lets that screen load and saves a screenshot of it. With
 * -Daccount=X the device holds the video account X from an earlier bind, saved as the app saves it,
 * so the home screen logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The app's server setting names the stand-in's address; the video platform's hosts go there too.
        String api = RuntimeEnvironment.getApplication().getString(R.string.api_url);
        System.setProperty("okgo.redirect", "www.kuaishoupay.com,www.gifshow.com=" + api.substring(0, api.length() - 1));
        StandInServer.start(android.net.Uri.parse(api).getPort());
        if (System.getProperty("account") != null) {
            // Saving through the app's own SavePrivateData puts the account where the launcher
            // restores it from on start-up.
            application.kwaiuser = System.getProperty("account");
            application.SavePrivateData(RuntimeEnvironment.getApplication());
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs create, start, resume and visible, so onCreate has already sent the start
        // request by the time this returns.
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = null;
        // Polls up to 500 rounds of 20 ms, about ten seconds. If the launcher never starts another
        // activity, next stays null and the buildActivity below fails.
        for (int i = 0; i < 500 && next == null; i++) {
            run(20);
            next = shadowOf(launcher).getNextStartedActivity();
        }
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Three seconds of idling lets the home screen's own requests and layout finish before it
        // is drawn.
        run(3000);
        View root = home.getWindow().getDecorView();
        // createBitmap rejects a width or height of zero, so the decor view must already be laid
        // out at this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is resolved against the working directory, and the target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + home.getClass().getName() + " shown, screenshot in target/home.png");
    }

    /**
     * idle() runs every task that is due on the main looper. The 10 ms sleep lets other threads
     * post more work before the next pass, until millis of real time have passed.
     */
    private static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
