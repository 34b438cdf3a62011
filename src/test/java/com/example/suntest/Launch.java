package com.example.suntest;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The start (see README): the host's part, launching MainActivity as Android does and printing its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("title: " + activity.getTitle());
        System.out.println("page: " + shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
