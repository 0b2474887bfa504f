/*
 * Turns the body of a failed Retrofit response into an APIError. When the body can't be read or
 * mapped, it falls back to a built error that carries the bad-gateway message.
 */
package com.fenvavel.bb.api.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fenvavel.trading.R;
import com.fenvavel.bb.api.model.APIError;

import java.io.IOException;

import retrofit2.Response;

public class ApiErrorParser {

    private static final String TAG = ApiErrorParser.class.getSimpleName();

    public static APIError parseJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, APIError.class);
    }

    public static APIError parseApiError(Context context, Response<?> response) {
        APIError error;
        try {
            // An error body can be read only once, so it is consumed here and the same string is
            // used for logging and parsing.
            String errStr = response.errorBody().string();
            Log.d(TAG, "API Error: " + errStr);
            try {
                error = parseJson(errStr);
                Log.d(TAG, error.toString());
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, TAG, errStr);
                Crashlytics.logException(e);
                // An unmappable body keeps the HTTP status, e.g. 500, while an unreadable one
                // below gets -1.
                error = new APIError(new APIError.Error(response.code(), context.getString(R.string.api_error_bad_gateway_502)));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            error = new APIError(new APIError.Error(-1, context.getString(R.string.api_error_bad_gateway_502)));
        }
        return error;
    }
}
