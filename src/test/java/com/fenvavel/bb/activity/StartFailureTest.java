package com.fenvavel.bb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {

    @BeforeClass
    public static void pointAtClosedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("fenvavel.api.url", "http://127.0.0.1:" + port + "/api/");
    }

    private static AlertDialog waitForNewDialog(AlertDialog previous) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no new dialog");
    }

    @Test
    public void networkFailureShowsRetryDialogAndRetryAsksAgain() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = waitForNewDialog(null);
        Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Retry", retry.getText().toString());

        retry.performClick();
        AlertDialog again = waitForNewDialog(dialog);
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }
}
