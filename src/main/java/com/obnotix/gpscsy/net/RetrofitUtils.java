/*
 * Builds the Retrofit ApiService lazily and rebuilds it when the SERVER_URL meta-data changes,
 * then runs calls through execute(): an optional progress dialog, a blocking call on the
 * AppExecutors pool, and one callback posted back to the main thread. Every request carries the
 * stored session token through an OkHttp interceptor, so logging in or out affects later calls
 * without a rebuild.
 */
package com.obnotix.gpscsy.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obnotix.gpscsy.dialog.ProgressDialogUtil;
import com.obnotix.gpscsy.net.interfaces.ApiService;
import com.obnotix.gpscsy.net.interfaces.RequestListener;
import com.obnotix.gpscsy.util.PublicUtil;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The sign-in server's API at the address of the manifest's SERVER_URL meta-data, and the way its
 * calls run: off the main thread, answered on it.
 */
public class RetrofitUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String baseUrl;
    private static ApiService apiService;

    public static synchronized ApiService getRetrofit() {
        String url = PublicUtil.metadata("SERVER_URL");
        // Synchronized so two threads cannot build clients at the same time; Retrofit rejects a
        // base URL whose path does not end in "/".
        if (apiService == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        // Read on every request rather than at build time; a null token sends the
                        // request unchanged.
                        String token = CacheUtils.getLoginData().getToken();
                        return chain.proceed(token == null ? chain.request()
                                : chain.request().newBuilder().header("token", token).build());
                    })
                    .build();
            apiService = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
            baseUrl = url;
        }
        return apiService;
    }

    public static <T> void requestData(Context context, boolean showLoading, Call<DataResponse<T>> call, RequestListener<DataResponse<T>> listener) {
        execute(context, showLoading, call, listener);
    }

    public static void request(Context context, boolean showLoading, Call<ApiResponse> call, RequestListener<ApiResponse> listener) {
        execute(context, showLoading, call, listener);
    }

    /**
     * With showLoading the dialog is shown here, so the caller must be on the main thread; a
     * Retrofit Call runs only once, so each request needs a fresh Call from getRetrofit().
     */
    private static <V extends ApiResponse> void execute(Context context, boolean showLoading, Call<V> call, RequestListener<V> listener) {
        ProgressDialogUtil progress = new ProgressDialogUtil();
        if (showLoading) {
            progress.showDialog(context, false);
        }
        AppExecutors.runNetworkIO(() -> {
            V body = null;
            String error;
            try {
                Response<V> response = call.execute();
                body = response.body();
                // Retrofit gives a null body for a non-2xx status, e.g. a 500 becomes the
                // server-error text with 500 in it; with a body, its own message is kept for the
                // fail path.
                error = body == null ? "服务器错误（" + response.code() + "）" : body.getMessage();
            } catch (Exception e) {
                // Any exception, including I/O failure or a Call already executed, ends here with
                // the fixed network-failure text.
                error = "网络连接失败，请检查网络";
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            V result = body;
            String message = error;
            MAIN.post(() -> {
                // The dialog is dismissed in every outcome before the listener runs; a 2xx body
                // with a non-zero code goes to onFail with the server's message.
                progress.dismissDialog();
                if (result != null && result.isSuccess()) {
                    listener.onSuccess(result);
                } else {
                    listener.onFail(message);
                }
            });
        });
    }
}
