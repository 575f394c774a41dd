/*
 * Sets up two devices for the Robolectric tests. Before each test it writes a release feed file,
 * starts local servers on ports 18790 and 18791, grants microphone and camera permission and opens
 * activities a and b. After each test both sessions leave and the servers stop. Tests meet the
 * devices through UI helpers such as enter and click, and wait for work on other threads with
 * loops of the form for (t = 0; !condition; t = pump(t)), which fail after about 3000 steps.
 */
package com.roomtalk.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;

/** Two devices (two MainActivity instances) on the stand-in relay and feed of the settings' ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class Devices {
    Servers servers;
    File release;
    MainActivity a, b;

    @Before
    public void up() throws Exception {
        release = File.createTempFile("release", ".json");
        // The feed starts at versionCode 2; tests may rewrite it with feed later, and the next
        // update check sees the new content.
        feed(2);
        servers = Servers.start(18790, 18791, release.getPath());
        // Permission is granted before a and b open, so both start with microphone and camera
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        a = open();
        b = open();
    }

    @After
    public void down() {
        a.session.leave(false);
        b.session.leave(false);
        servers.stop();
    }

    void feed(int versionCode) throws Exception {
        // For 2 this writes versionCode 2, versionName "1.2" and an apk url on port 18791 of the
        // local host.
        Files.write(release.toPath(), ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1." + versionCode
                + "\",\"url\":\"http://127.0.0.1:18791/app.apk\"}").getBytes(StandardCharsets.UTF_8));
    }

    // Each device keeps its own id although both share the app's preferences here.
    static MainActivity open() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // id() is read before device.id is removed, so this activity has already taken its id and
        // the next open() finds no stored id.
        m.session.identity.id();
        w0.ContextProviders.fromContext(m).edit().remove("device.id").commit();
        return m;
    }

    // Lets the main looper run 50 ms of its clock and the other threads 10 ms; gives up after t steps.
    static int pump(int t) {
        // 3000 steps come to 150 s of main-looper time (3000 × 50 ms) and at least 30 s of wall
        // time.
        if (t > 3000) {
            throw new AssertionError("timed out");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return t + 1;
    }

    static void click(MainActivity m, int id) {
        m.findViewById(id).performClick();
        // idle() runs only the main-looper tasks due now, such as those the click posted; delayed
        // tasks and other threads need pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void enter(MainActivity m, String passphrase) {
        m.pass.setText(passphrase);
        click(m, R.id.enter);
    }

    static boolean connected(MainActivity m) {
        // All three must hold: an open data channel, a known peer id and the connected status
        // text.
        return m.session.media.channelOpen() && m.session.peerId != null && "已连接".equals(text(m.status));
    }

    void meet() {
        enter(a, "open sesame");
        enter(b, "open sesame");
        // Both enter the same passphrase, so they share a room; the loop waits until each side
        // sees the other.
        for (int t = 0; !connected(a) || !connected(b); t = pump(t)) { }
    }

    static String text(View v) {
        // Throws ClassCastException when v is not a TextView.
        return ((TextView) v).getText().toString();
    }

    static String chat(MainActivity m) {
        StringBuilder all = new StringBuilder();
        // Joins every chatList child's text, one per line, so tests can search the whole chat with
        // contains.
        for (int i = 0; i < m.chatList.getChildCount(); i++) {
            all.append(text(m.chatList.getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
