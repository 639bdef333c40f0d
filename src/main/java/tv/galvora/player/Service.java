/*
 * Sends one JSON request for a named device operation over HTTPS. It tries each of two origins in
 * turn under a shared 30-second deadline and returns the first reply whose body passes a
 * per-operation shape check. The origin that last succeeded is kept in an EndpointState and is
 * tried first next time. Auth, refusal, rate-limit and most other 4xx replies end the call at
 * once, while network errors, 404, 408, 5xx and malformed bodies move on to the next origin.
 * message turns a failure into user-facing text chosen by its Reason.
 */
package tv.galvora.player;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** One small, deadline-bounded HTTPS client for the device API. */
final class Service {
    static final String ORIGIN = "https://www.device-service.example";

    /**
     * Rotation order; the index into this array is what EndpointState.preferred stores.
     */
    private static final String[] ORIGINS = {
            ORIGIN,
            "https://tv.device-service.example"
    };

    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * Redirects are not followed, so a 3xx reply reaches the status checks in call itself.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();

    /** The origin that last answered is tried first on the next call. */
    static final class EndpointState {
        /**
         * Index into ORIGINS. It starts at 0, so ORIGIN is tried first. It is volatile so that an
         * index written after a success on one thread is seen by calls on others.
         */
        volatile int preferred;
    }

    private static final EndpointState ENDPOINT = new EndpointState();

    enum Reason { NETWORK, DNS, TIMEOUT, TLS, RESPONSE, AUTH, REFUSED, LIMITED, SERVER }

    static final class Failure extends IOException {
        final Reason reason;
        /**
         * 0 when the failure had no HTTP reply, which also drops the status suffix in message.
         */
        final int status;

        Failure(Reason reason, int status) {
            super(reason.name());
            this.reason = reason;
            this.status = status;
        }
    }

    interface Transport {
        /**
         * Lets a caller of the six-argument call supply its own round trip; timeoutMs bounds the
         * whole exchange.
         */
        okhttp3.Response execute(Request request, long timeoutMs) throws IOException;
    }

    private static final Transport HTTP = (request, timeoutMs) -> {
        Call call = CLIENT.newCall(request);
        // The call timeout spans connect, write and read together, unlike the client's per-phase
        // timeouts.
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS);
        return call.execute();
    };

    static JSONObject call(String op, String method, JSONObject body, String bearer)
            throws Exception {
        return call(op, method, body, bearer, HTTP, ENDPOINT);
    }

    static JSONObject call(String op, String method, JSONObject body,
                           String bearer, EndpointState endpoint) throws Exception {
        return call(op, method, body, bearer, HTTP, endpoint);
    }

    /**
     * Throws Failure for classified outcomes, IllegalArgumentException for an unknown op, and an
     * interruption exception when the thread is interrupted.
     */
    static JSONObject call(String op, String method, JSONObject body,
                           String bearer, Transport transport,
                           EndpointState endpoint) throws Exception {
        String path = switch (op) {
            case "register" -> "/api/device/register";
            case "pairing" -> "/api/device/pairing";
            case "config" -> "/api/device/config";
            case "release" -> "/api/releases/latest";
            case "trending" -> "/api/device/trending";
            case "movie-view" -> "/api/device/movie-view";
            case "playback-report" -> "/api/device/playback-report";
            default -> throw new IllegalArgumentException("Unknown device operation");
        };
        // Encoded once; a fresh RequestBody wraps these bytes on each attempt.
        byte[] raw = body == null ? null : body.toString().getBytes("UTF-8");
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Read once so that a concurrent update cannot change the rotation within this call.
        int first = endpoint.preferred;
        // Thrown unchanged if the deadline runs out before any attempt records a reason.
        Failure last = new Failure(Reason.NETWORK, 0);

        for (int offset = 0; offset < ORIGINS.length; offset++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remaining <= 0) break;
            // With first = 1 and two origins, offset 0 gives index 1 and offset 1 wraps to index
            // 0.
            int index = (first + offset) % ORIGINS.length;
            RequestBody payload = raw == null ? null : RequestBody.create(raw, JSON);
            Request.Builder request = new Request.Builder()
                    .url(ORIGINS[index] + path)
                    .header("X-Galvora-Version", "1.4.3")
                    .header("Accept", "application/json")
                    .header("User-Agent", "GalvoraTV/1.4.3")
                    .method(method, payload);
            if (bearer != null) request.header("Authorization", "Bearer " + bearer);

            Response response = null;
            try {
                // Each attempt gets at most 18 s and never more than the remaining budget: with 25
                // s left it gets 18000 ms, and with 4 s left it gets 4000 ms.
                response = transport.execute(request.build(), Math.min(18000, remaining));
                int status = response.code();
                if (status == 401) throw new Failure(Reason.AUTH, status);
                if (status == 403) throw new Failure(Reason.REFUSED, status);
                if (status == 429) throw new Failure(Reason.LIMITED, status);
                // Every other 4xx except 404 and 408 also ends the call, because Failure is
                // rethrown below and the other origin is never tried.
                if (status >= 400 && status < 500 && status != 404 && status != 408) {
                    throw new Failure(Reason.SERVER, status);
                }
                try {
                    if (response.body() == null) throw new UnexpectedResponse();
                    byte[] bytes;
                    try (InputStream input = response.body().byteStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[2048];
                        for (int read; (read = input.read(chunk)) != -1; ) {
                            // The body is capped at 32768 bytes; a larger one is treated as
                            // malformed and the next origin is tried.
                            if (output.size() + read > 32768) throw new UnexpectedResponse();
                            output.write(chunk, 0, read);
                        }
                        bytes = output.toByteArray();
                    }
                    // A body that is not a top-level JSON object, such as an HTML page, throws
                    // JSONException here.
                    JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
                    if (status >= 200 && status < 300) {
                        if (expected(op, json)) {
                            endpoint.preferred = index;
                            return json;
                        }
                        last = new Failure(Reason.RESPONSE, status);
                    } else {
                        last = new Failure(Reason.SERVER, status);
                        // 404, 408 and 5xx move on to the next origin; any other non-2xx status
                        // that reaches this point, such as a 3xx with a JSON body, ends the call.
                        if (status != 408 && status != 404 && status < 500) throw last;
                    }
                } catch (JSONException | UnexpectedResponse ignored) {
                    // A malformed body on a 5xx reply still reports SERVER; on any other status it
                    // reports RESPONSE.
                    last = new Failure(
                            status >= 500 ? Reason.SERVER : Reason.RESPONSE,
                            status);
                }
            } catch (Failure failure) {
                // Caught before IOException, which Failure extends, so that a classified failure
                // is not turned into a network error.
                throw failure;
            } catch (IOException error) {
                if (Thread.currentThread().isInterrupted()) throw error;
                // SocketTimeoutException is itself an InterruptedIOException, so both it and the
                // call-timeout exception map to TIMEOUT.
                last = new Failure(
                        error instanceof UnknownHostException ? Reason.DNS
                                : error instanceof SocketTimeoutException
                                || error instanceof InterruptedIOException
                                ? Reason.TIMEOUT
                                : error instanceof SSLException ? Reason.TLS
                                : Reason.NETWORK, 0);
            } finally {
                // Releases the connection on every path, including the early throws above.
                if (response != null) response.close();
            }
        }
        throw last;
    }

    /**
     * Checks that a 2xx body has the fields its operation needs; movie-view, playback-report and
     * any op without a case only need ok to be true.
     */
    private static boolean expected(String op, JSONObject body) {
        switch (op) {
            case "register":
                return body.optString("deviceId").matches("KTV-[A-F0-9]{12}");
            case "pairing":
                return body.optString("pairingCode").matches("[A-Z2-9]{8}")
                        && body.optLong("pairingExpiresAt") > 0;
            case "release":
                return "tv.galvora.player".equals(body.optString("packageName"))
                        && body.optInt("versionCode") > 0;
            case "config":
                return body.optString("deviceId").matches("KTV-[A-F0-9]{12}")
                        && body.optString("status").matches(
                        "active|pending|expired|disabled");
            case "trending":
                return body.optJSONArray("movieKeys") != null;
            default:
                return body.optBoolean("ok");
        }
    }

    /** Service status is shown only as a generic, user-repairable condition. */
    static String message(Exception error) {
        // Any exception other than Failure gets one generic text.
        if (!(error instanceof Failure)) {
            return "Galvora could not complete its connection check. Retry shortly.";
        }
        Failure failure = (Failure) error;
        // A status of 502 adds " (HTTP 502)"; failures recorded without a reply have status 0 and
        // get no suffix.
        String suffix = failure.status > 0 ? " (HTTP " + failure.status + ")" : "";
        return switch (failure.reason) {
            case DNS -> "This network could not find the Galvora service. "
                    + "Check Wi-Fi or mobile data, then retry.";
            case TIMEOUT -> "The Galvora service connection timed out. "
                    + "Check Wi-Fi or mobile data, then retry.";
            case TLS -> "A secure Galvora connection could not be established. "
                    + "Check the device date and network, then retry.";
            case RESPONSE -> "This network returned an unexpected page instead "
                    + "of the Galvora device service" + suffix
                    + ". Try another network and retry.";
            case AUTH -> "This device’s sign-in could not be verified" + suffix
                    + ". Your saved activation has not been erased.";
            case REFUSED -> "The device service refused this connection"
                    + suffix + ". Retry shortly.";
            case LIMITED -> "Too many connection checks. Wait one minute, "
                    + "then retry.";
            case SERVER -> "The Galvora device service is temporarily unavailable"
                    + suffix + ". Retry shortly.";
            // Reached only by NETWORK, the one Reason without its own case.
            default -> "The Galvora service connection was interrupted. "
                    + "Check Wi-Fi or mobile data, then retry.";
        };
    }

    /**
     * Marks a missing or oversized body so that the inner catch classifies it together with
     * JSONException.
     */
    private static final class UnexpectedResponse extends IOException {
    }
}
