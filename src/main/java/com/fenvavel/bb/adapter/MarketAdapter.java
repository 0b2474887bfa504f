/*
 * Lists market tickers keyed by ids such as "btc_usdt", showing base and quote units, volume, last
 * price, an optional fiat value and the change since open. A row's position indexes the keys of
 * the map given to setTickers, in that map's iteration order. Binding the last row fires the
 * inherited listener. The fiat value uses the rate held by the application object, read anew on
 * each bind.
 */
package com.fenvavel.bb.adapter;

import android.content.Context;
import android.util.Log;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.trading.Fenvavel;
import com.fenvavel.trading.R;
import com.fenvavel.bb.api.model.Rate;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.util.PriceFormatter;

import java.util.Map;

public class MarketAdapter extends ListenerBaseAdapter {
    private static final String TAG = MarketAdapter.class.getSimpleName();
    private Context context;
    private Map<String, Ticker> tickers;
    private Fenvavel app;

    public MarketAdapter(Context context) {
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
        // Copies the key set to an array on every call and indexes it, so positions follow the
        // map's iteration order.
        return (String) tickers.keySet().toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        // Fires whenever the last row is bound, e.g. position 4 of five tickers, including each
        // rebind of that row.
        if (position == getCount()-1) {
            notifyListener();
        }

        if (itemView == null) {
            itemView = View.inflate(context, R.layout.item_market, null);
        }

        String tickerId = getMarketId(position);
        Ticker ticker = getTicker(position);
        Log.d(TAG, "ticker_id:" + tickerId);
        // Ids must contain an underscore: "btc_usdt" gives base "BTC" and quote "USDT", shown as
        // "/USDT".
        String base = tickerId.split("_")[0].toUpperCase();
        String quote = tickerId.split("_")[1].toUpperCase();

        AQuery aq = new AQuery(itemView);
        aq.id(R.id.text_base).text(base);
        aq.id(R.id.text_quote).text("/"+quote);
        aq.id(R.id.text_vol).text(R.string.ticker_vol, PriceFormatter.formatUpToEight(Double.parseDouble(ticker.vol)));
        aq.id(R.id.text_last).text(PriceFormatter.formatFixedEight(ticker.last));
        Rate rate = app.getRate();
        // Without a rate, the fiat line is hidden. Once a rate arrives, a recycled row shows it
        // again.
        if (rate != null) {
            aq.id(R.id.text_last_fiat).text(PriceFormatter.formatCnyValue(rate, quote, ticker.last)).visible();
        } else {
            aq.id(R.id.text_last_fiat).gone();
        }

        double trend = calculateTrend(ticker);
        Log.d(TAG, "ticker_id:" + tickerId + " trend:" + trend);
        // Each branch sets both the price color and the badge background, so a recycled row never
        // keeps the previous market's colors; a zero trend, including a ticker with open 0, takes
        // the neutral look.
        if (trend > 0) {
            aq.id(R.id.text_last).textColor(ContextCompat.getColor(context, R.color.green_light));
            aq.id(R.id.text_trend).background(R.drawable.selector_up_green);
            aq.id(R.id.text_trend).text("+" + PriceFormatter.formatPercent(trend) + "%");
        } else if (trend < 0) {
            aq.id(R.id.text_last).textColor(ContextCompat.getColor(context, R.color.red_light));
            aq.id(R.id.text_trend).background(R.drawable.selector_down_red);
            aq.id(R.id.text_trend).text(PriceFormatter.formatPercent(trend) + "%");
        } else {
            aq.id(R.id.text_last).textColor(ContextCompat.getColor(context, R.color.text_light));
            aq.id(R.id.text_trend).background(R.color.transparent);
            aq.id(R.id.text_trend).text(PriceFormatter.formatPercent(trend) + "%");
        }

        return itemView;
    }

    /**
     * Fractional change from open to last: open 10 and last "11" give 0.1, and open 0 returns 0
     * rather than dividing by zero.
     */
    private double calculateTrend(Ticker ticker) {
        if (ticker.open != 0) {
            return (Double.parseDouble(ticker.last) - ticker.open) / ticker.open;
        }
        return 0;
    }

    public void setTickers(Map<String, Ticker> tickers) {
        this.tickers = tickers;
        notifyDataSetChanged();
    }
}
