/*
 * Serves a seed whose version tag is newer than the app's, then checks the update dialog's title
 * and message and that its positive button opens the download page in a view intent.
 */
package com.fenvavel.bb.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenvavel.bb.AppTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

import stub.exchange.ExchangeServer;

public class UpdateDialogTest extends AppTestBase {

    @BeforeClass
    public static void publishNewerVersion() throws Exception {
        // JUnit runs this after the base class's own startExchange, so the edited seed becomes the
        // one each test's exchange is started with. The replace needs the exact text and spacing
        // of the tag. As text, 1.0.10 sorts below 1.0.2, so this case passes only if the app does
        // not compare versions as plain strings.
        startExchange(ExchangeServer.defaultSeed().replace("\"version_tag\": \"1.0.2\"", "\"version_tag\": \"1.0.10\""));
    }

    @Test
    public void newerServerVersionOffersTheUpdate() {
        launch();
        waitFor("update dialog", () -> alert() != null);
        AlertDialog dialog = alert();
        assertEquals("A new version is available", shadowOf(dialog).getTitle().toString());
        assertEquals("Bug fixes and performance improvements.", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent intent = startedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://exchange.example/download/android", intent.getDataString());
    }
}
