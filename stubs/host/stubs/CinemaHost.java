/*
 * Runs Cinema with PortalStandIn, CloudStandIn and UpdateStandIn open, waits for the library and a
 * short pause, then saves a screenshot and prints the texts on screen.
 */
package stubs;

import android.view.View;

import com.seltavel.cinema.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Cinema as the TV would (README's start command): the stand-ins, then MainActivity
 * created, started, resumed and shown until its library has loaded. Saves a screenshot under
 * target/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public final class CinemaHost {
    @Test
    public void start() throws Exception {
        Tv.allowPatch();
        Tv.decoders();
        try (PortalStandIn portal = new PortalStandIn(18600);
             CloudStandIn cloud = new CloudStandIn(18643);
             UpdateStandIn updates = new UpdateStandIn(443, new java.io.File("target/updates/Example-Cinema-TV-1.1.0.apk"))) {
            ActivityController<MainActivity> tv = Robolectric.buildActivity(MainActivity.class).setup();
            View screen = tv.get().getWindow().getDecorView();
            Tv.waitFor("the library", () -> Tv.find(screen, "Películas") != null && Tv.find(screen, "Series") != null
                    && Tv.texts(screen).size() > 20);
            // A moment for the posters to arrive and be drawn.
            long until = System.currentTimeMillis() + 1500;
            Tv.waitFor("the posters", () -> System.currentTimeMillis() > until);
            System.out.println("Screenshot: " + Tv.screenshot(screen, "target/cinema-home.png").getAbsolutePath());
            System.out.println("On screen:");
            for (String text : Tv.texts(screen)) System.out.println("  " + text.replace('\n', ' '));
            tv.pause().stop().destroy();
        }
    }
}
