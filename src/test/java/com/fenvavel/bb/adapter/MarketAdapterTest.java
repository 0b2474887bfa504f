/*
 * Builds market rows straight from hand-made tickers, with no screen. It checks the trend sign,
 * the colour of the last price and the trend background for a rise, a fall and an open of zero,
 * and that a row drawn before the rates arrive shows the fiat value once it is reused after they
 * arrive.
 */
package com.fenvavel.bb.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.fenvavel.bb.AppTestBase;
import com.fenvavel.bb.api.model.Ticker;
import com.fenvavel.trading.R;
import com.fenvavel.util.PriceFormatter;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MarketAdapterTest extends AppTestBase {

    private final android.content.Context context = RuntimeEnvironment.getApplication();

    private View row(MarketAdapter adapter, int position) {
        // A null convertView makes the adapter build a fresh row on each call.
        return adapter.getView(position, null, null);
    }

    private int color(int id) {
        return ContextCompat.getColor(context, id);
    }

    private static TextView view(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void trendSignAndColoursFollowTheChangeFromOpen() {
        LinkedHashMap<String, Ticker> tickers = new LinkedHashMap<>();
        // The trend is (last - open) / open, as in MarketJobsTest. Here the open is 2 and the last
        // is 2.5, so (2.5 - 2) / 2 = 0.25, shown as "+25%". The next ticker gives (3 - 4) / 4 =
        // -0.25, shown as "-25%".
        tickers.put("btc_eth", new Ticker(2, "0", "0", "0", "0", "2.5", "1"));
        tickers.put("ltc_eth", new Ticker(4, "0", "0", "0", "0", "3", "1"));
        tickers.put("xrp_eth", new Ticker(0, "0", "0", "0", "0", "3", "1"));
        MarketAdapter adapter = new MarketAdapter(context);
        adapter.setTickers(tickers);

        View rise = row(adapter, 0);
        assertEquals("+25%", view(rise, R.id.text_trend).getText().toString());
        assertEquals(color(R.color.green_light), view(rise, R.id.text_last).getCurrentTextColor());
        // The background is checked by the drawable resource it was created from, read through its
        // shadow.
        assertEquals(R.drawable.selector_up_green,
                shadowOf((BitmapDrawable) view(rise, R.id.text_trend).getBackground()).getCreatedFromResId());

        View fall = row(adapter, 1);
        assertEquals("-25%", view(fall, R.id.text_trend).getText().toString());
        assertEquals(color(R.color.red_light), view(fall, R.id.text_last).getCurrentTextColor());
        assertEquals(R.drawable.selector_down_red,
                shadowOf((BitmapDrawable) view(fall, R.id.text_trend).getBackground()).getCreatedFromResId());

        // an open of 0 counts as no change
        View flat = row(adapter, 2);
        assertEquals("0%", view(flat, R.id.text_trend).getText().toString());
        assertEquals(color(R.color.text_light), view(flat, R.id.text_last).getCurrentTextColor());
        // A flat row has no coloured background: it is a ColorDrawable of colour 0.
        assertEquals(0, ((ColorDrawable) view(flat, R.id.text_trend).getBackground()).getColor());
    }

    @Test
    public void aRowDrawnBeforeTheRateShowsTheFiatValueWhenRecycledAfterIt() {
        LinkedHashMap<String, Ticker> tickers = new LinkedHashMap<>();
        tickers.put("btc_eth", new Ticker(2, "0", "0", "0", "0", "2.5", "1"));
        MarketAdapter adapter = new MarketAdapter(context);
        adapter.setTickers(tickers);
        View row = row(adapter, 0);
        // With no rate yet, the fiat line is hidden rather than left empty.
        assertEquals(View.GONE, view(row, R.id.text_last_fiat).getVisibility());

        // Fetches rates from this test's exchange; waitFor runs the main looper until the answer
        // is stored.
        app.fetchRates();
        waitFor("rates", () -> app.getRate() != null);
        // Passing the old row as convertView copies what a list does when it recycles a row, so
        // the adapter must set the fiat line's visibility on reuse too, not only when it builds a
        // row.
        row = adapter.getView(0, row, null);
        assertEquals(View.VISIBLE, view(row, R.id.text_last_fiat).getVisibility());
        // The expected text comes from the same formatter, with the ETH quote and the last price
        // of 2.5.
        assertEquals(PriceFormatter.formatCnyValue(app.getRate(), "ETH", "2.5"), view(row, R.id.text_last_fiat).getText().toString());
    }
}
