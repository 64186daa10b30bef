/*
 * Runs the whole app against local servers rather than checking anything. start brings up the
 * webapp, conference, registration and sip roles on free ports and saves their addresses in the
 * app's and SELBEMEX's settings. Only then does it launch the manifest's launcher activity and
 * pump the main looper for three seconds of wall time, so that network answers arrive. Finally it
 * draws the window to a PNG, writes the view tree that describe builds depth first, and stops the
 * roles.
 */
package com.bratenor.gzwys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.StandIn;

/**
 * The program's start (mvn test -Pstart), not a test: the stand-in servers on 127.0.0.1, the
 * app's settings pointed at them, then the app as Android starts it: the Application from the
 * manifest, then the LAUNCHER activity. Leaves target/start/screen.png and view-tree.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 asks each role for a free port; the LinkedHashMap keeps the roles in this order.
        Map<String, Integer> ports = new LinkedHashMap<>();
        for (String role : new String[]{"webapp", "conference", "registration", "sip"}) {
            ports.put(role, 0);
        }
        JsonObject config = StandIn.config(StandIn.DEFAULT_CONFIG);
        Map<String, StandIn.Role> roles = StandIn.start(config, ports);
        roles.forEach((name, role) -> System.out.println("standin " + name + " 127.0.0.1:" + role.port()));

        Application app = RuntimeEnvironment.getApplication();
        // The first SIP user in the config, whose key is the username and value the password; an
        // empty users object makes next() throw.
        Map.Entry<String, JsonElement> sipUser = config.getAsJsonObject("sip").getAsJsonObject("users").entrySet().iterator().next();
        SharedPreferencesUtils.SaveData(app, MainActivity.SERVER_URL, "http://127.0.0.1:" + roles.get("webapp").port() + "/");
        SharedPreferencesUtils.SaveData(app, MainActivity.CONFERENCE_HOST, "127.0.0.1");
        SharedPreferencesUtils.SaveData(app, MainActivity.CONFERENCE_PORT, String.valueOf(roles.get("conference").port()));
        // commit writes synchronously, so these preferences are stored before the launch.
        app.getSharedPreferences(com.selbemex.SELBEMEXPreferences.NAME, 0).edit()
                .putString("newApiServer", "127.0.0.1:" + roles.get("registration").port())
                // SIP: the peer, its first user, and loopback as the local address
                .putString("sipServer", "127.0.0.1:" + roles.get("sip").port()).putString("sipDomain", "127.0.0.1")
                .putString("sipUsername", sipUser.getKey()).putString("sipPassword", sipUser.getValue().getAsString())
                .putString("localAddressProbe", "127.0.0.1").commit();

        // The launcher intent comes from the manifest, so the activity started is the one Android
        // would start; a package without one gives null here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        // the page load and the version check answer over the network: let them come in
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }

        File out = new File("target/start");
        out.mkdirs();
        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap throws on a zero width or height, so a view that was never laid out still
        // gets a 1 by 1 bitmap.
        Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder tree = new StringBuilder();
        describe(root, "", tree);
        Files.write(new File(out, "view-tree.txt").toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(tree);
        roles.values().forEach(StandIn.Role::stop);
    }

    /**
     * Writes one line per view, then recurses into a ViewGroup's children with two more spaces of
     * indent. A line holds the class name, the id as its resource entry name, the size as width x
     * height, a TextView's text in quotes, and (hidden) for any visibility other than VISIBLE.
     */
    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                out.append(" #").append(view.getId());
            }
        }
        out.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof android.widget.TextView) {
            out.append(" \"").append(((android.widget.TextView) view).getText()).append('"');
        }
        out.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
