package com.fenvavel.bb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenvavel.bb.AppTestBase;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void loadsAndCachesTheMarketsThenShowsTheMarketPager() {
        launch();
        assertEquals(9, activity.getMarkets().size());
        assertEquals("BTC/ETH", activity.getMarketName("BTCETH"));
        String cached = activity.getSharedPreferences("market", Context.MODE_PRIVATE).getString("markets", "");
        assertTrue(cached, cached.contains("\"ticker_id\":\"btc_eth\""));
        assertTrue(fragment("market_pager").isVisible());
        // the server's version tag is the app's own, so no update is offered
        waitFor("rates", () -> app.getRate() != null);
        assertNull(alert());
    }
}
