/*
 * Launches MainActivity under Robolectric with an intent that carries the open_url system property
 * when one is set. It then prints the WebView's last loaded URL, its user agent and the view tree
 * under the window's decor view.
 */
package com.jalberel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start under Robolectric: App, then MainActivity (optional -Dopen_url=...). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String openUrl = System.getProperty("open_url", "");
        // An unset or empty property adds no extra at all.
        if (!openUrl.isEmpty()) intent.putExtra("open_url", openUrl);
        // setup() drives the activity through create, start and resume and makes it visible before
        // anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = activity.web;
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent: " + web.getSettings().getUserAgentString());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        System.out.println(indent + v.getClass().getName()
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)") + " " + v.getWidth() + "x" + v.getHeight());
        // The WebView's own children are not walked, so it shows as one line.
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
