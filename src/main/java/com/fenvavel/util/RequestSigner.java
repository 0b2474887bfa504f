package com.fenvavel.util;

import android.content.Context;
import android.util.Log;

import com.fenvavel.trading.Fenvavel;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    public static final String TAG = RequestSigner.class.getSimpleName();
    /**
     * Returns the HMAC-SHA256 of message, keyed by the application's secret, as 64 lowercase hex
     * characters. It returns an empty string if the algorithm or key is rejected. The application
     * context must be Fenvavel or the cast throws.
     */
    public static String sign(Context context, String message) {
        Fenvavel fenvavel = (Fenvavel)context.getApplicationContext();
        String hex = "";
        try {
            String secret = fenvavel.getSecret();
            Mac mac = Mac.getInstance("HmacSHA256");
            Key sk = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            mac.init(sk);

            byte[] result = mac.doFinal(message.getBytes());
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<result.length;i++){
                String s = Integer.toHexString(result[i] & 0xFF);
                // Pads single-digit bytes so each byte takes two characters, e.g. 0x0A gives 0a.
                if(s.length() == 1){
                    sb.append('0');
                }
                sb.append(s);
            }
            hex = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "NoSuchAlgorithmException" + e.getMessage());
        } catch (InvalidKeyException e) {
            Log.d(TAG, "InvalidKeyException" + e.getMessage());
        }
        return hex;
    }
}
