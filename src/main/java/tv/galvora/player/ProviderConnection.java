/*
 * Presents an HttpURLConnection to callers while sending the request through a shared OkHttp
 * client. Nothing goes out until connect, which each accessor calls first and which runs once.
 * Headers, timeouts and redirect settings must therefore be set beforehand, because connect copies
 * them into the request and into a client derived from the shared one.
 */
package tv.galvora.player;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** HttpURLConnection that performs read-only requests through an OkHttp client. */
final class ProviderConnection extends HttpURLConnection {
    private final OkHttpClient transport;
    private Call call;
    private Response response;

    ProviderConnection(URL url, OkHttpClient transport) {
        super(url);
        this.transport = transport;
    }

    @Override
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }
        // Only GET and HEAD are allowed, and no request body is ever sent.
        if (!method.equals("GET") && !method.equals("HEAD")) {
            throw new ProtocolException("Read-only provider request");
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .method(method, null);
        for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
            for (String value : header.getValue()) {
                builder.addHeader(header.getKey(), value);
            }
        }
        // Timeouts and redirect flags come from this connection's own settings; 0 means no timeout
        // in both APIs.
        OkHttpClient client = transport.newBuilder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                .followRedirects(getInstanceFollowRedirects())
                .followSslRedirects(getInstanceFollowRedirects())
                .build();
        call = client.newCall(builder.build());
        response = call.execute();
        // connected is set only after execute returns, so a call that throws leaves the connection
        // unconnected.
        connected = true;
        responseCode = response.code();
        responseMessage = response.message();
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    @Override
    public String getHeaderField(String name) {
        try {
            connect();
            // A null name gives a built status line in place of HttpURLConnection's status entry.
            // A failed connection returns null here instead of throwing.
            return name == null ? "HTTP/1.1 " + responseCode + " " + responseMessage : response.header(name);
        } catch (IOException ignored) {
            return null;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        // Status codes of 400 and above throw, so an error body can only be read through
        // getErrorStream.
        if (responseCode >= 400) {
            throw new IOException("Provider request failed: " + responseCode);
        }
        if (response.body() == null) {
            throw new IOException("Empty provider response");
        }
        return response.body().byteStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Returns null before any response exists and for statuses below 400.
        if (response == null || responseCode < 400 || response.body() == null) {
            return null;
        }
        return response.body().byteStream();
    }

    @Override
    public void disconnect() {
        // Cancelling, then closing, releases the connection whether or not the body was read.
        if (call != null) {
            call.cancel();
        }
        if (response != null) {
            response.close();
        }
    }

    @Override
    public boolean usingProxy() {
        return transport.proxy() != null && transport.proxy() != Proxy.NO_PROXY;
    }
}
