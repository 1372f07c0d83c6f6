package com.tech.buzen.medicalchineseapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app under Robolectric, its host here, from the launcher with the content server
 * stand-in running, lets it run a few seconds and writes target/screenshots/start.png.
 * Not a test: plain `mvn test` does not run it (see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch();
        host.idle(Long.getLong("start.seconds", 5) * 1000);
        System.out.println("Screenshot: " + host.screenshot("start").getAbsolutePath());
    }
}
