/*
 * Builds the single Retrofit client through which the app reaches its backend and hands out the
 * typed QuickPassApi proxy. Each request passes the server-override interceptor, then the
 * request-line logger, then, at network level, a step adding the Accept and version headers. Paths
 * resolve against BASE_URL, JSON goes through Gson, and Observable return types are served by the
 * RxJava 2 adapter.
 */
package me.brivira.sendeeapp.network;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import me.brivira.sendeeapp.QPApp;
import me.brivira.sendeeapp.R;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiCall {
    private static final String BASE_URL = "https://api.backend.example/index.php/";
    /**
     * OkHttp applies the 70-second read limit to each socket read, not to the whole response, so a
     * slow but steady stream can run longer.
     */
    private static final long CONNECTION_TIMEOUT_SECOND = 70L;
    private static final long READ_TIMEOUT_SECOND = 70L;

    private Retrofit retrofit;
    private QuickPassApi api;

    private static ApiCall apiCall;

    private ApiCall() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Bodies and headers carry passwords and session tokens, so only request lines are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Registered as a network interceptor, so it runs on every actual network attempt,
        // including redirects, after the application interceptors have rewritten the request.
        // addHeader appends rather than replaces, so a request that already carries Accept would
        // send both values.
        Interceptor headerInterceptor = new Interceptor() {
            @Override public Response intercept(Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder()
                        .addHeader("Accept", "application/json")
                        .addHeader("User-Version", "0.0.1")
                        .build());
            }
        };

        // The system property sendee.server.url (e.g. http://127.0.0.1:8080/) sends every request
        // to that scheme, host and port, keeping its path; unset, the URLs in the code stand.
        Interceptor serverInterceptor = new Interceptor() {
            @Override public Response intercept(Chain chain) throws IOException {
                // The property is read on every request, not once at build time, so setting or
                // clearing it later takes effect without rebuilding the client.
                HttpUrl server = HttpUrl.parse(System.getProperty("sendee.server.url", ""));
                Request request = chain.request();
                if (server != null) {
                    // Only the scheme, host and port change. The path and query stay, so calls
                    // keep their index.php/ prefix, and absolute URLs such as the QR and file
                    // downloads are redirected too.
                    request = request.newBuilder().url(request.url().newBuilder().scheme(server.scheme())
                            .host(server.host()).port(server.port()).build()).build();
                }
                return chain.proceed(request);
            }
        };

        // Application interceptors run in the order added, so the override happens before the
        // logger and the log shows the URL actually requested.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(serverInterceptor)
                .addInterceptor(interceptor)
                .addNetworkInterceptor(headerInterceptor)
                .readTimeout(READ_TIMEOUT_SECOND, TimeUnit.SECONDS)
                .connectTimeout(CONNECTION_TIMEOUT_SECOND, TimeUnit.SECONDS)
                .build();

        // Raw RequestBody and ResponseBody values bypass Gson. Without the RxJava 2 adapter,
        // Retrofit would reject the methods that return Observable.
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();

        api = retrofit.create(QuickPassApi.class);
    }

    /**
     * The first call builds the client, interceptors and timeouts, and every later call returns
     * that same object, so those settings hold for the rest of the process.
     */
    public static ApiCall getInstance() {
        if (apiCall == null) {
            apiCall = new ApiCall();
        }
        return apiCall;
    }

    private TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return originalTrustManager.getAcceptedIssuers();
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        originalTrustManager.checkClientTrusted(certs, authType);
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        originalTrustManager.checkServerTrusted(certs, authType);
                    }
                }
        };
    }

    private SSLSocketFactory getSSLSocketFactory() {
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream caInput = QPApp.getApp().getResources().openRawResource(R.raw.quickpass);

            Certificate ca;
            ca = cf.generateCertificate(caInput);
            caInput.close();

            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            TrustManager[] wrappedTrustManagers = getWrappedTrustManagers(trustManagerFactory.getTrustManagers());

            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, wrappedTrustManagers, null);
            return sslContext.getSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Assigned in the constructor, so it is set once getInstance() has returned.
     */
    public QuickPassApi getApi() {
        return api;
    }
}
