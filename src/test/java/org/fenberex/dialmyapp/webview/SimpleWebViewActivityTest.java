package org.fenberex.dialmyapp.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.fenberex.dialmyapp.AppUnderTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ViewIds;

/**
 * The plain web view a profile page opens (UiPlugin openWebView) for pages outside the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebViewActivityTest {

    @Test
    public void opensItsUrlAndClosesOnItsButton() {
        Application app = RuntimeEnvironment.getApplication();
        AppUnderTest.start();
        Page page = Page.open();
        page.ok(page.exec("UiPlugin", "openWebView", "https://help.example/faq"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        SimpleWebViewActivity activity = Robolectric.buildActivity(SimpleWebViewActivity.class, opened).setup().get();
        assertEquals("https://help.example/faq", shadowOf(activity.webView).getLastLoadedUrl());

        activity.findViewById(ViewIds.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
