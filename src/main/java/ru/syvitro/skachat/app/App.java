package ru.syvitro.skachat.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.solovyev.android.checkout.Billing;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The application object: a process-wide Context for the helpers, the two Retrofit services and
 * the billing object shared by the purchase screens.
 */
public class App extends Application {

    private static App instance;
    private static AudioApi audioApi;
    private static PayApi payApi;

    private Billing billing;

    /**
     * VK web endpoints. Every call answers with the raw body, which ApiUtil parses itself.
     */
    public interface AudioApi {

        // The artist page is fetched like a browser would, so the User-Agent is sent instead of
        // the cookie.
        @GET("artist/{id}")
        Call<ResponseBody> artist(@Header("User-Agent") String userAgent, @Path("id") String artistId);

        @FormUrlEncoded
        @POST("al_audio.php")
        Call<ResponseBody> alAudio(@Header("Cookie") String cookie, @FieldMap Map<String, String> params);

        // The same call with act also in the URL.
        @FormUrlEncoded
        @POST("al_audio.php")
        Call<ResponseBody> alAudio(@Header("Cookie") String cookie, @FieldMap Map<String, String> params, @Query("act") String act);
    }

    /**
     * The pay server: checkIsAmk answers JSON {"status": 1} for a paid user.
     */
    public interface PayApi {

        @FormUrlEncoded
        @POST("amk/check")
        Call<ResponseBody> checkIsAmk(@Field("device_id") String deviceId, @Field("user_id") String userId);

        @FormUrlEncoded
        @POST("amk/pay")
        Call<ResponseBody> sendPayRequest(@FieldMap Map<String, String> data);

        @FormUrlEncoded
        @POST("amk/paid")
        Call<ResponseBody> sendPaidRequest(@FieldMap Map<String, String> data);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App get() {
        return instance;
    }

    /**
     * The server setting. When the system property skachat.server is set (e.g.
     * "http://127.0.0.1:8123"), "https://HOST/path?query" becomes "<skachat.server>/HOST/path?query";
     * otherwise the url is returned unchanged. Only http and https urls are mapped.
     */
    public static String server(String url) {
        String server = System.getProperty("skachat.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        String rest;
        if (url.startsWith("https://")) {
            rest = url.substring("https://".length());
        } else if (url.startsWith("http://")) {
            rest = url.substring("http://".length());
        } else {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/" + rest;
    }

    public static synchronized AudioApi getAudioApi() {
        if (audioApi == null) {
            audioApi = buildRetrofit(server("https://vk.com/")).create(AudioApi.class);
        }
        return audioApi;
    }

    public static synchronized PayApi getPayApi() {
        if (payApi == null) {
            payApi = buildRetrofit(server("https://pay.example/")).create(PayApi.class);
        }
        return payApi;
    }

    /**
     * Callbacks are delivered on the main thread, as Retrofit does on Android.
     */
    private static Retrofit buildRetrofit(String baseUrl) {
        Handler handler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(handler::post)
                .build();
    }

    public Billing getBilling() {
        if (billing == null) {
            billing = new Billing(this, new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    // No licence key is in the sources; Billing refuses an empty one, so a placeholder
                    // like the code's own "YOUR_AD_UNIT_ID", with which no purchase verifies.
                    return "YOUR_LICENSE_KEY";
                }
            });
        }
        return billing;
    }
}
