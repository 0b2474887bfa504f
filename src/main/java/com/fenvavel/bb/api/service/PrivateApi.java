/*
 * Declares the Retrofit endpoints that act for a signed-in user: profile, favorite markets,
 * orders, and token activation and revoking. Calls that take an access_key also carry a signature,
 * as query parameters on GET and form fields on POST. The interface only sends the values the
 * caller passes in. The two token calls take a token_key instead.
 */
package com.fenvavel.bb.api.service;

import com.fenvavel.bb.api.model.Auth;
import com.fenvavel.bb.api.model.Market;
import com.fenvavel.bb.api.model.Me;
import com.fenvavel.bb.api.model.Order;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PrivateApi {

    @GET("v2/users/me")
    Call<Me> getMe(@Query("access_key") String access_key, @Query("signature") String signature);

    @FormUrlEncoded
    @POST("v2/favorite_markets")
    Call<Market> addFavoriteMarket(@Field("access_key") String access_key, @Field("market") String market_id, @Field("signature") String signature);

    @FormUrlEncoded
    @POST("v2/favorite_markets/delete")
    Call<Market> removeFavoriteMarket(@Field("access_key") String access_key, @Field("market") String market_id, @Field("signature") String signature);

    /**
     * Sends the token key together with the otp value and returns an Auth.
     */
    @FormUrlEncoded
    @POST("v3/tokens/activate")
    Call<Auth> activateToken(@Field("token_key") String token_key, @Field("otp") String otp);

    @FormUrlEncoded
    @POST("v3/tokens/revoke")
    Call<Auth> revokeToken(@Field("token_key") String token_key);

    /**
     * Every parameter is a string, so limit and page go as text such as "20". Retrofit leaves out
     * any query parameter passed as null, which lets this one method serve both filtered and
     * unfiltered listings.
     */
    @GET("v2/orders")
    Call<List<Order>> getOrders(@Query("access_key") String access_key,
                                @Query("limit") String limit,
                                @Query("order_by") String order_key,
                                @Query("page") String page,
                                @Query("state") String state,
                                @Query("signature") String signature);
    /**
     * Same path as getOrders, with only the state filter besides the key and signature.
     */
    @GET("v2/orders")
    Call<List<Order>> getOrdersByState(@Query("access_key") String access_key,
                            @Query("state") String state,
                            @Query("signature") String signature);

    @FormUrlEncoded
    @POST("v2/orders")
    Call<Order> createOrder(@Field("access_key") String access_key,
                            @Field("market") String market,
                            @Field("price") String price,
                            @Field("side") String side,
                            @Field("volume") String volume,
                            @Field("signature") String signature
    );

    /**
     * Cancelling takes the order id as a signed form field.
     */
    @FormUrlEncoded
    @POST("v2/order/delete")
    Call<Order> cancelOrder(@Field("access_key") String access_key,
                            @Field("id") String id,
                            @Field("signature") String signature);


    @GET("v2/favorite_markets")
    Call<List<Market>> getFavoriteMarkets(@Query("access_key") String access_key, @Query("signature") String signature);


}
