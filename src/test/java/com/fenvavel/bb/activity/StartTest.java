/*
 * Launches signed out against the default seed and checks the market list: nine markets loaded,
 * their raw list cached in preferences, and the pager shown with its quote-unit tabs.
 */
package com.fenvavel.bb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.TabLayout;

import com.fenvavel.bb.AppTestBase;
import com.fenvavel.trading.R;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void loadsAndCachesTheMarketsThenShowsTheMarketPager() {
        launch();
        assertEquals(9, activity.getMarkets().size());
        assertEquals("BTC/ETH", activity.getMarketName("BTCETH"));
        String cached = activity.getSharedPreferences("market", Context.MODE_PRIVATE).getString("markets", "");
        // The cached text is the server's JSON, so it is matched on a ticker_id entry rather than
        // parsed.
        assertTrue(cached, cached.contains("\"ticker_id\":\"btc_eth\""));
        assertTrue(fragment("market_pager").isVisible());
        TabLayout tabs = (TabLayout) fragment("market_pager").getView().findViewById(R.id.tabs);
        assertEquals("ETH", tabs.getTabAt(0).getText());
        // Signed out there are three tabs and ETH comes first.
        assertEquals(3, tabs.getTabCount());
        // the server's version tag is the app's own, so no update is offered
        waitFor("rates", () -> app.getRate() != null);
        assertNull(alert());
    }
}
