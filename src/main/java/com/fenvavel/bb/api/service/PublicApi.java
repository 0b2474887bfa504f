/*
 * Declares the Retrofit endpoints that need no user credentials: markets, quote units, tickers,
 * klines, trades, order book, rates, login and the app version record. Paths are relative, so they
 * resolve under the base URL set in RetrofitFactory.
 */
package com.fenvavel.bb.api.service;

import com.fenvavel.bb.api.model.AppVersion;
import com.fenvavel.bb.api.model.Auth;
import com.fenvavel.bb.api.model.KlinesWithPendingTrades;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.model.OrderBook;
import com.fenvavel.bb.api.model.RateList;
import com.fenvavel.bb.api.model.TickerMarket;
import com.fenvavel.bb.api.model.Trade;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PublicApi {

    @GET("v2/markets")
    Call<List<Market>> getMarkets();

    @GET("v2/quote_units")
    Call<List<String>> getQuoteUnits();

    /**
     * The parameters are boxed Integers, so passing null drops that query parameter.
     * getKlinesWithPendingTrades uses int, so it always sends each one, 0 included. Each kline
     * arrives as a list of numbers.
     */
    @GET("v2/klines")
    Call<List<List<Number>>> getKlines(@Query("market") String market,
                                       @Query("limit") Integer limit,
                                       @Query("period") Integer period,
                                       @Query("timestamp") Integer timestamp);

    /**
     * The tickers come back as one JSON object, mapped by its string keys to TickerMarket values.
     */
    @GET("v2/tickers")
    Call<Map<String, TickerMarket>> getTickers();

    /**
     * The market id is placed into the path, where Retrofit URL-encodes it.
     */
    @GET("v2/tickers/{market_id}")
    Call<TickerMarket> getTicker(@Path("market_id") String market_id);

    @FormUrlEncoded
    @POST("v3/login")
    Call<Auth> login(@Field("email") String email, @Field("password") String password);

    /**
     * from, to and order_by may be null to leave them out, while size is always sent.
     */
    @GET("v2/trades")
    Call<List<Trade>> getTrades(@Query("market") String market, @Query("limit") int size, @Query("from") String from, @Query("to") String to, @Query("order_by") String order);

    @GET("v2/rates")
    Call<RateList> getRates();

    @GET("v2/order_book")
    Call<OrderBook> getOrderBook(@Query("market") String market, @Query("asks_limit") int asks_limit, @Query("bids_limit") int bids_limit);

    @GET("v2/klines_with_pending_trades")
    Call<KlinesWithPendingTrades> getKlinesWithPendingTrades(@Query("market") String market,
                                                             @Query("trade_id") int trade_id,
                                                             @Query("limit") int limit,
                                                             @Query("period") int period,
                                                             @Query("timestamp") int timestamp);

    /**
     * The path names a fixed client id, the same one RetrofitFactory sends in the Client header.
     */
    @GET("v0/public/mobile_app_versions/android_exchange_beta")
    Call<AppVersion> getAppVersion();
}
