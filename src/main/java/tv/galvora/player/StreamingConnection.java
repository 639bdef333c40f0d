package tv.galvora.player;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** Shared OkHttp client for media playback and provider requests. */
final class StreamingConnection {
    /**
     * No call timeout is set, so long media transfers are bounded only per connect and per read.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .build();

    /**
     * Sets up PlaybackOptions, whose user agent and headers mediaDataSource reads.
     */
    static void initialize(Context context) {
        PlaybackOptions.initialize(context);
        // Drops a leftover preference entry.
        context.getSharedPreferences("private-network", Context.MODE_PRIVATE)
                .edit().remove("connect").apply();
    }

    /**
     * Each data source reads the headers, User-Agent included, when it is created.
     * DefaultDataSource sends non-HTTP URIs to local readers.
     */
    static DataSource.Factory mediaDataSource(Context context) {
        return () -> new DefaultDataSource(context,
                new OkHttpDataSource.Factory(HTTP)
                        .setDefaultRequestProperties(PlaybackOptions.headers())
                        .createDataSource());
    }

    /** Opens a provider connection on the shared client. */
    static HttpURLConnection open(URL url) throws IOException {
        // Uses the same client, and so the same timeouts and no-proxy setting, as media playback.
        return new ProviderConnection(url, HTTP);
    }
}
