/*
 * Checks startup when the API cannot be reached: the main activity shows a dialog with a Retry
 * button, and pressing it asks again, which ends in a new dialog.
 */
package com.fenvavel.bb.activity;

import static com.fenvavel.bb.AppTestBase.alert;
import static com.fenvavel.bb.AppTestBase.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartFailureTest {

    @BeforeClass
    public static void pointAtClosedPort() throws Exception {
        // Binding to port 0 and closing the socket gives a free local port with nothing listening
        // on it, so every request to it fails.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("fenvavel.api.url", "http://127.0.0.1:" + port + "/api/");
    }

    @Test
    public void networkFailureShowsRetryDialogAndRetryAsksAgain() {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("retry dialog", () -> alert() != null);
        final AlertDialog dialog = alert();
        Button retry = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Retry", retry.getText().toString());

        retry.performClick();
        // The first dialog may still be listed, so only a different dialog instance shows that a
        // second attempt was made.
        waitFor("a new retry dialog", () -> alert() != null && alert() != dialog);
    }
}
