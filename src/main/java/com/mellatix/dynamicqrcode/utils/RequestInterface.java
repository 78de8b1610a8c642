/*
 * Declares Retrofit GET calls that send QR code, payment status and welcome details to a server as
 * query parameters. Each call returns Call<ResponseBody>, so the raw body is handed back and the
 * Gson converter in RetrofitClient is not used to parse it. The calls get their host from the base
 * URL that RetrofitClient.getClient reads from the saved settings.
 */
package com.mellatix.dynamicqrcode.utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface RequestInterface {


    /**
     * The leading slash resolves the path from the host root of the base URL, so any path in the
     * stored URL is dropped.
     */
    @GET("/Displayqrcode?")
    Call<ResponseBody> getQrCode(@Query("qrcodebase64") String qrcode,
                                 @Query("upiurl") String upiurl,
                                 @Query("amount") String amount,
                                 @Query("companyname") String companyname,
                                 @Query("shopnm") String shopnm);

    /**
     * The success, fail and cancel calls take the same three parameters and differ only in path.
     */
    @GET("/DisplayQRCodeSucessStatus?")
    Call<ResponseBody> getSuccessStatus(@Query("orderid") String orderid,
                                        @Query("bankrrn") String bankrrn,
                                        @Query("date") String date);

    @GET("/DisplayQRCodeFailStatus?")
    Call<ResponseBody> getFailStatus(@Query("orderid") String orderid,
                                     @Query("bankrrn") String bankrrn,
                                     @Query("date") String date);

    @GET("/DisplayQRCodeCancelStatus?")
    Call<ResponseBody> getCancelStatus(@Query("orderid") String orderid,
                                       @Query("bankrrn") String bankrrn,
                                       @Query("date") String date);

    @GET("/DisplayWelcomeMessage?")
    Call<ResponseBody> getWelcomeStatus(@Query("img") String img,
                                        @Query("title") String title);
}
