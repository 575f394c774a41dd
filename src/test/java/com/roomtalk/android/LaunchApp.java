/*
 * Prints the visible text of a freshly launched MainActivity. up and down are left empty, so no
 * servers start, no feed is written and no sessions are left afterwards. print walks the view tree
 * depth-first and prints each TextView's class and text. A hidden view is skipped together with
 * all of its children.
 */
package com.roomtalk.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test: launches MainActivity under Robolectric, enters the room of -Dpass=... when given
 * (the stand-in servers must be running), and prints what the screen shows.
 */
public class LaunchApp extends Devices {
    @Override
    public void up() {
    }

    @Override
    public void down() {
    }

    @Test
    public void launch() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (System.getProperty("pass") != null) {
            enter(m, System.getProperty("pass"));
            // 300 pump steps give about 15 s of looper time (300 × 50 ms) to connect before the
            // screen is printed.
            for (int t = 0; t < 300; t = pump(t)) { }
        }
        print(m.getWindow().getDecorView());
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
