package com.tech.buzen.medicalchineseapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/** Plays the system's part for the tests and the start runner: the content server stand-in,
 * the launcher, the activity stack, time passing on the main looper, and screenshots. */
public class AppHost {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the app from its launcher entry, as the system does, and lets it run. */
    public static AppHost launch() throws Exception {
        startContentServer();
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        host.idle(2000);
        return host;
    }

    public static void startContentServer() throws Exception {
        // The server lives once per JVM, while Robolectric may load this class more than once.
        if (System.getProperty("stubs.started") == null) {
            ContentServer.start(Integer.parseInt(System.getProperty("stubs.port", "8443")));
            System.setProperty("stubs.started", "true");
        }
    }

    @SuppressWarnings("unchecked")
    public void start(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** The activity on top, after the finished ones are closed. */
    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets the app run for about the given time: the main looper's clock and the worker threads. */
    public void idle(long millis) throws Exception {
        for (long waited = 0; waited <= millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            if (top.get().isFinishing() && stack.size() > 1) {
                top.pause().stop().destroy();
                stack.remove(stack.size() - 1);
                stack.get(stack.size() - 1).restart().resume();
            }
        }
    }

    /** Draws the view into target/screenshots/NAME.png. */
    public static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public File screenshot(String name) throws Exception {
        return screenshot(top().getWindow().getDecorView(), name);
    }
}
