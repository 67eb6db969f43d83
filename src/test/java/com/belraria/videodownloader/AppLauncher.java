package com.belraria.videodownloader;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as a user would (README: the start command). Not a test: the
 * suite skips it; run it with {@code mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 * It starts the launcher activity from the manifest, lets the splash delay pass, follows it to
 * the main screen, prints each screen's views and writes screenshots under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        System.out.println("Application: " + AppHost.app().getClass().getName());
        AppHost.provideAppServices();
        Activity screen = AppHost.launch();
        for (int i = 0; screen != null && i < 3; i++) {
            System.out.println("=== " + screen.getClass().getName());
            AppHost.idle(200);
            System.out.println(AppHost.dump(screen.getWindow().getDecorView()));
            System.out.println("screenshot: " + AppHost.screenshot(screen, screen.getClass().getSimpleName()));
            Activity next = null;
            for (int t = 0; t < 100 && next == null && !screen.isFinishing(); t++) {
                AppHost.idle(100);
                next = AppHost.follow(screen);
            }
            if (next == null) next = AppHost.follow(screen);
            screen = next;
        }
    }
}
