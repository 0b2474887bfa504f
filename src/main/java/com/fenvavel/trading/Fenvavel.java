/*
 * Application-wide state for the trading app, created once per process. onCreate builds the public
 * API client and then starts two asynchronous fetches, one for rates and one for favorite markets.
 * Their Retrofit callbacks fill the rate and favMarkets fields later, so readers may see null or
 * an empty list until the responses arrive. Login credentials and profile live in the private
 * "user" preferences file, and login state is the stored "state" being "active". The last sign-in
 * email and the last trade selection each use a separate file, so clearUser leaves them in place.
 */
package com.fenvavel.trading;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.PublicApi;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Auth;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.model.Me;
import com.fenvavel.bb.api.model.Rate;
import com.fenvavel.bb.api.model.RateList;
import com.fenvavel.bb.api.model.TickerMarket;
import com.fenvavel.util.RequestSigner;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class Fenvavel extends Application {

    /**
     * Assigned in onCreate and used by fetchRates.
     */
    PublicApi api;
    private Map<String, TickerMarket> tickerMarkets;
    private Rate rate;
    private List<Market> favMarkets;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before fetchRates, which calls api.getRates() straight away.
        api = RetrofitFactory.createPublicApi(this);
        fetchRates();
        // Sends a request only when logged in; otherwise favMarkets is just reset to an empty
        // list.
        fetchFavMarkets();
    }

    // Save 'key', 'secret' and 'state' to SharedPreferences.
    public void saveAuth(Auth auth) {
        final SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
        editor.putString("api_key", auth.key);
        editor.putString("secret", auth.secret);
        editor.putString("state", auth.state);
        editor.apply();
    }

    /**
     * Overwrites only "state". Any value other than "active" makes isLoggedIn false while the key
     * and secret stay stored.
     */
    public void saveState(String state) {
        final SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
        editor.putString("state", state);
        editor.apply();
    }

    /**
     * Returns null when logged out. Name and email come back null if saveMe never ran, and the
     * third argument is always a new empty JSONArray.
     */
    public Me getMe() {
        Me me = null;
        if (isLoggedIn()) {
            SharedPreferences user = getSharedPreferences("user", MODE_PRIVATE);
            me = new Me(user.getString("user_name", null), user.getString("email", null), new JSONArray());
        }
        return me;
    }

    public String getApiKey() {
        return getSharedPreferences("user", MODE_PRIVATE).getString("api_key", null);
    }

    public String getSecret() {
        return getSharedPreferences("user", MODE_PRIVATE).getString("secret", null);
    }

    public boolean isLoggedIn() {
        String state = getSharedPreferences("user", MODE_PRIVATE).getString("state", null);

        // A missing state, as before login or after clearUser, counts as logged out.
        return state!= null ? state.equals("active") : false;
    }

    /**
     * Removes every key in the "user" file, which ends the login. The "email" and "trade" files
     * are not touched.
     */
    public void clearUser() {
        final SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
        editor.clear().apply();
    }

    public void saveMe(Me me) {
        final SharedPreferences.Editor editor = getSharedPreferences("user", MODE_PRIVATE).edit();
        editor.putString("user_name", me.user_name);
        editor.putString("email", me.email);
        editor.apply();

        // Also records the address in the separate "email" file, where it survives clearUser.
        saveLastSignInEmail(me.email);
    }

    public Pusher createPusher() {
        PusherOptions options = new PusherOptions();
        options.setCluster("ap1");
        // The system properties "fenvavel.pusher.host" and "fenvavel.pusher.port" point the app at
        // another Pusher-protocol server, e.g. a local one without TLS.
        String host = System.getProperty("fenvavel.pusher.host");
        if (host != null) {
            // Integer.getInteger falls back to 80 when the port property is absent or not a
            // decimal integer. Encryption is switched off only for this override.
            options.setHost(host).setWsPort(Integer.getInteger("fenvavel.pusher.port", 80)).setEncrypted(false);
        }
        // Connects before returning, so the caller gets a live connection it must manage.
        Pusher pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        pusher.connect();
        return pusher;
    }

    public void saveLastSignInEmail(String email) {
        SharedPreferences emailPref = getSharedPreferences("email", MODE_PRIVATE);
        Log.d("FENVAVEL", "setLastSignInEmail:" + email);
        emailPref.edit().putString("email", email).apply();
    }

    public String getLastSignInEmail() {
        Log.d("FENVAVEL", "getLastSignInEmail:" + getSharedPreferences("email", MODE_PRIVATE).getString("email", ""));
        // Returns "" when no address has been saved.
        return getSharedPreferences("email", MODE_PRIVATE).getString("email", "");
    }

    public void saveTrade(String tickerId, String marketId, boolean isBuyTrade) {
        // All three values go through one editor, so a single apply commits them together.
        getSharedPreferences("trade", MODE_PRIVATE).edit()
                .putString("tickerId", tickerId)
                .putString("marketId", marketId)
                .putBoolean("isBuyTrade", isBuyTrade)
                .apply();
    }

    public String getTickerId() {
        // These defaults apply until saveTrade has run once.
        return getSharedPreferences("trade", MODE_PRIVATE).getString("tickerId", "btc_eth");
    }
    public String getMarketId() {
        return getSharedPreferences("trade", MODE_PRIVATE).getString("marketId", "btceth");
    }
    public boolean isBuyTrade() {
        return getSharedPreferences("trade", MODE_PRIVATE).getBoolean("isBuyTrade", true);
    }

    public void setTickerMarkets(Map<String, TickerMarket> tickerMarkets) {
        // Keeps the caller's map itself, not a copy. getTickerMarkets returns null until this has
        // been called.
        this.tickerMarkets = tickerMarkets;
    }

    public Map<String, TickerMarket> getTickerMarkets() {
        return tickerMarkets;
    }

    /**
     * Runs asynchronously. On success it keeps only the cny entry of the response. On an error
     * response it shows the parsed message and code in a toast and leaves rate unchanged.
     */
    public void fetchRates() {
        Call<RateList> getRates = api.getRates();
        getRates.enqueue(new Callback<RateList>() {
            @Override
            public void onResponse(Call<RateList> call, Response<RateList> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "getRateList:" + response.body().toString());
                    rate = response.body().cny;
                } else {
                    APIError apiError = ApiErrorParser.parseApiError(Fenvavel.this.getApplicationContext(), response);
                    Log.d("apiError", apiError.toString());

                    Toast.makeText(Fenvavel.this.getApplicationContext(), apiError.error.message + ", " + apiError.error.code, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<RateList> call, Throwable t) {

            }
        });
    }

    /**
     * Null until the first successful fetchRates response.
     */
    public Rate getRate() {
        return rate;
    }

    public void fetchFavMarkets() {
        Log.d("Fenvavel", "getFavMarketList");
        // The list is replaced before the request is sent. Entries added between now and a
        // successful response are lost when the response body replaces the list.
        favMarkets = new ArrayList<Market>();
        if (isLoggedIn()) {
            // Builds the text to sign from method, path and query joined by "|". For example, key
            // "abc" gives "GET|/api/v2/favorite_markets|access_key=abc".
            String message = MessageFormat.format("GET|/api/v2/favorite_markets|access_key={0}", getApiKey());
            String signature = RequestSigner.sign(this, message);

            // The same key is passed to the client factory and as the access_key argument,
            // together with the signature.
            Call<List<Market>> call = RetrofitFactory.createPrivateApi(this, getApiKey()).getFavoriteMarkets(getApiKey(), signature);
            call.enqueue(new Callback<List<Market>>() {

                @Override
                public void onResponse(Call<List<Market>> call, Response<List<Market>> response) {
                    if (response.isSuccessful()) {
                        Log.d("onResponse", "getFavMarketList onResponse:" + response.body().toString());
                        favMarkets = response.body();
                    } else {
                        APIError apiError = ApiErrorParser.parseApiError(Fenvavel.this, response);
                        Toast.makeText(Fenvavel.this, apiError.error.message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<List<Market>> call, Throwable t) {
                    Toast.makeText(Fenvavel.this, R.string.networ_error, Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

    /**
     * Appends without checking for duplicates and returns the live list, not a copy.
     */
    public List<Market> addFavMarket(Market market) {
        favMarkets.add(market);
        Log.d("Fenvavel", "addFavMarket:" + favMarkets);
        return favMarkets;
    }
    /**
     * Compares ids case-insensitively and removes every match. For example, with ids "btceth",
     * "BTCETH" and "ltcbtc", removing "BtcEth" drops the first two and keeps "ltcbtc".
     */
    public List<Market> removeFavMarket(String marketId) {
        for (int i = 0; i < favMarkets.size(); i++) {
            if (favMarkets.get(i).id.toUpperCase().equals(marketId.toUpperCase())) {
                // the next entry moves into this index, so it is looked at again
                favMarkets.remove(i--);
            }
        }
        Log.d("Fenvavel", "delFavMarket:"+favMarkets);
        return favMarkets;
    }

    /**
     * Uses the same case-insensitive match, stops at the first hit, and returns false for an empty
     * list.
     */
    public boolean isFavMarket(String marketId) {
        boolean isFav = false;
        for (int i = 0; i < favMarkets.size(); i++) {
            if (favMarkets.get(i).id.toUpperCase().equals(marketId.toUpperCase())) {
                isFav = true;
                break;
            }
        }
        return isFav;
    }

    /**
     * Replaces the list reference; the next fetchFavMarkets replaces it again.
     */
    public void setFavMarkets(List<Market> favMarkets) {
        this.favMarkets = favMarkets;
    }
}
