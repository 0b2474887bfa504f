/*
 * Saves an Auth through the application and checks that RequestSigner.sign keys on the saved
 * secret and returns a 64-digit lowercase hex digest for a known key and message.
 */
package com.fenvavel.util;

import static org.junit.Assert.assertEquals;

import com.fenvavel.bb.api.model.Auth;
import com.fenvavel.trading.Fenvavel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestSignerTest {

    @Test
    public void signsWithTheSavedSecretAsLowercaseHexWithLeadingZeros() {
        Fenvavel app = (Fenvavel) RuntimeEnvironment.getApplication();
        Auth auth = new Auth();
        auth.key = "key";
        auth.secret = "Jefe";
        auth.state = "active";
        // sign reads the secret from the application, so saving must come first.
        app.saveAuth(auth);
        // RFC 4231 test case 2; its bytes 04, 08 and 00 must keep their leading zero.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                RequestSigner.sign(app, "what do ya want for nothing?"));
    }
}
