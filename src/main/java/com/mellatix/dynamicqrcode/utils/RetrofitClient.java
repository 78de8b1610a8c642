/*
 * Builds one shared Retrofit instance for the base URL stored in PrefManager under URL. It caches
 * that instance in static fields and rebuilds it only when the stored URL differs from the URL
 * used for the last build.
 */
package com.mellatix.dynamicqrcode.utils;

import android.content.Context;
import android.util.Log;

import com.mellatix.dynamicqrcode.prefrence.PrefManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static Retrofit retrofit = null;
    private static String baseUrl = null;

    /**
     * The cached instance is kept while the stored base URL stays the same, and built anew when
     * the URL saved in the settings changes.
     */
    public static Retrofit getClient(Context activity) {
        Log.e("WiFiApiActivity", "    " + PrefManager.getPref(activity, PrefManager.URL));

        // The stored value is the receiver of equals, so a null baseUrl on the first call compares
        // as unequal.
        if (retrofit == null || !PrefManager.getPref(activity, PrefManager.URL).equals(baseUrl)) {
            baseUrl = PrefManager.getPref(activity, PrefManager.URL);

            // Both timeouts are 10 * 60 * 60 = 36000 seconds, which is ten hours.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .readTimeout(10 * 60L * 60L, TimeUnit.SECONDS)
                    .connectTimeout(10 * 60L * 60L, TimeUnit.SECONDS)
                    .build();
            // Retrofit rejects a base URL that cannot be parsed or whose path does not end in '/',
            // so the stored setting must meet that rule.
            retrofit = new Retrofit.Builder()
                    .baseUrl(PrefManager.getPref(activity, PrefManager.URL))
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
