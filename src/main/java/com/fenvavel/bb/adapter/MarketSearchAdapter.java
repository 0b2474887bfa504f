/*
 * Lists search results as market rows with name, last price and change since open, and lets a
 * signed-in user toggle each market as a favorite. Rows follow the insertion order of the
 * LinkedHashMap passed to setTickers. Tapping the star sends a signed request through the private
 * API; on success the favorite set held by the application object changes and the list redraws,
 * which swaps the star icon and its click handler. Binding the last row fires the inherited
 * listener.
 */
package com.fenvavel.bb.adapter;

import android.content.Context;
import android.util.Log;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.api.service.ApiErrorParser;
import com.fenvavel.bb.api.service.RetrofitFactory;
import com.fenvavel.bb.api.model.APIError;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.util.PriceFormatter;
import com.fenvavel.util.RequestSigner;

import java.text.MessageFormat;
import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Response;

public class MarketSearchAdapter extends ListenerBaseAdapter {
    private static final String TAG = MarketSearchAdapter.class.getSimpleName();
    private Context context;
    private LinkedHashMap<String, Ticker> tickers;
    private Fenvavel app;

    public MarketSearchAdapter(Context context) {
        this.context = context;
        this.app = (Fenvavel) this.context.getApplicationContext();
    }

    @Override
    public int getCount() {
        if (tickers != null) {
            return tickers.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getTicker(position);
    }

    /**
     * Looks up by key, so it returns the ticker at the same position as getMarketId.
     */
    public Ticker getTicker(int position) {
        return tickers.get(getMarketId(position));
    }

    public String getMarketId(int position) {
        // Copies the key set to an array on every call; positions follow the map's insertion
        // order.
        return (String) tickers.keySet().toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // Fires whenever the last row is bound, e.g. position 2 of three results.
        if (position == getCount()-1) {
            notifyListener();
        }

        if (itemView == null) {
            itemView = View.inflate(context, R.layout.item_market_search, null);
        }

        final String tickerId = getMarketId(position);
        final Ticker ticker = getTicker(position);
        Log.d(TAG, "ticker_id:" + tickerId);

        AQuery aq = new AQuery(itemView);
        // "btc_usdt" is shown as "BTC / USDT".
        aq.id(R.id.text_market_name).text(tickerId.replace("_", " / ").toUpperCase());
        aq.id(R.id.text_last).text(PriceFormatter.formatFixedEight(ticker.last));

        double trend = calculateTrend(ticker);
        Log.d(TAG, "ticker_id:" + tickerId + " trend:" + trend);

        // Both text colors are set in every branch, so a recycled row never keeps the previous
        // market's color; a zero trend, including open 0, takes the neutral color.
        if (trend > 0) {
            aq.id(R.id.text_last).textColor(ContextCompat.getColor(context, R.color.green_light));
            aq.id(R.id.text_trend).textColor(ContextCompat.getColor(context, R.color.green_light));
            aq.id(R.id.text_trend).text("+" + PriceFormatter.formatPercent(trend) + "%");
        } else if (trend < 0) {
            aq.id(R.id.text_last).textColor(ContextCompat.getColor(context, R.color.red_light));
            aq.id(R.id.text_trend).textColor(ContextCompat.getColor(context, R.color.red_light));
            aq.id(R.id.text_trend).text(PriceFormatter.formatPercent(trend) + "%");
        } else {
            aq.id(R.id.text_last).textColor(ContextCompat.getColor(context, R.color.text_light));
            aq.id(R.id.text_trend).textColor(ContextCompat.getColor(context, R.color.text_light));
            aq.id(R.id.text_trend).text(PriceFormatter.formatPercent(trend) + "%");
        }
        // Login state is checked on every bind, so after a redraw the star appears or disappears
        // to match.
        if (!app.isLoggedIn()) {
            aq.id(R.id.img_fav).gone();
        } else {
            aq.id(R.id.img_fav).visible();

            // Favorites are keyed without the underscore, e.g. "btc_usdt" becomes "btcusdt".
            final String market = tickerId.replace("_", "");
            // A click handler is attached on every bind, so a recycled star always acts on the
            // market it now shows, removing when already a favorite and adding otherwise.
            if (app.isFavMarket(market)) {
                aq.id(R.id.img_fav).image(R.drawable.actionbar_icon_favorite_active).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeFavorite(market);
                    }
                });
            } else {
                aq.id(R.id.img_fav).image(R.drawable.actionbar_icon_favorite_normal).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFavorite(market);
                    }
                });
            }
        }
        return itemView;
    }

    private void addFavorite(final String marketId) {
        // Builds the text to sign as method, path and query joined by "|"; the key and market in
        // it are the same values passed to the call below, along with the resulting signature.
        String params = MessageFormat.format("POST|/api/v2/favorite_markets|access_key={0}&market={1}", app.getApiKey(), marketId);
        String signature = RequestSigner.sign(context, params);

        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread, so
        // the adapter can redraw and show toasts from them.
        RetrofitFactory.createPrivateApi(context, app.getApiKey()).addFavoriteMarket(app.getApiKey(), marketId, signature).enqueue(new retrofit2.Callback<Market>() {
            @Override
            public void onResponse(Call<Market> call, Response<Market> response) {
                // The returned Market is stored in the application's favorites, then the redraw
                // turns this row's star to the active icon and its handler to removal.
                if (response.isSuccessful()) {
                    Log.d("onResponse", "addFavMarket onResponse:" + response.body().toString());
                    app.addFavMarket(response.body());
                    notifyDataSetChanged();
                    Toast.makeText(context, R.string.add_fav_success, Toast.LENGTH_SHORT).show();
                } else {
                    // Non-success responses are parsed into an APIError whose message is shown to
                    // the user.
                    APIError error = ApiErrorParser.parseApiError(context, response);
                    Toast.makeText(context, error.error.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Market> call, Throwable t) {
                // Reached when the request never gets a response, e.g. no connection.
                Toast.makeText(context, R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void removeFavorite(final String marketId) {
        // Same signing scheme as addFavorite, on the delete path.
        String params = MessageFormat.format("POST|/api/v2/favorite_markets/delete|access_key={0}&market={1}", app.getApiKey(), marketId);
        String signature = RequestSigner.sign(context, params);
        RetrofitFactory.createPrivateApi(context, app.getApiKey()).removeFavoriteMarket(app.getApiKey(), marketId, signature).enqueue(new retrofit2.Callback<Market>() {
            @Override
            public void onResponse(Call<Market> call, Response<Market> response) {
                // Removes by the market id sent, not from the response body, and the redraw
                // restores the normal star and the add handler.
                if (response.isSuccessful()) {
                    Log.d("onResponse", "delFavMarket onResponse:" + response.body().toString());
                    app.removeFavMarket(marketId);
                    notifyDataSetChanged();
                    Toast.makeText(context, R.string.remove_fav_success, Toast.LENGTH_SHORT).show();
                } else {
                    APIError error = ApiErrorParser.parseApiError(context, response);
                    Toast.makeText(context, error.error.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Market> call, Throwable t) {
                Toast.makeText(context, R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fractional change from open to last: open 10 and last "11" give 0.1; open 0 returns 0.
     */
    private double calculateTrend(Ticker ticker) {
        if (ticker.open != 0) {
            return (Double.parseDouble(ticker.last) - ticker.open) / ticker.open;
        }
        return 0;
    }

    /**
     * Keeps the map passed in and redraws; its insertion order becomes the row order.
     */
    public void setTickers(LinkedHashMap<String, Ticker> tickers) {
        this.tickers = tickers;
        notifyDataSetChanged();
    }
}
