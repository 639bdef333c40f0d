/*
 * Downloads an Xtream provider catalog and series episode lists as Playlist entries. A Source
 * built from a get.php URL supplies the server base, the credentials and the URL builders.
 * download first confirms the account through player_api.php, then reads the live, VOD and series
 * categories and streams on three threads and merges them into one Result with a notice. All
 * requests share one System.nanoTime deadline, which within() checks before reads. Series entries
 * point at a get_series_info API URL, which episodes() later opens; the overloads without a
 * Transport use HTTP.
 */
package tv.galvora.player;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Reads Xtream provider accounts and their live, VOD and series catalogs with Android's
// incremental JsonReader.
final class Xtream {
    /**
     * Opens a URL as a byte stream, given an absolute System.nanoTime deadline; the caller owns
     * and closes the returned stream.
     */
    interface Transport { java.io.InputStream open(URL url, long deadline) throws java.io.IOException; }

    /**
     * Byte cap for one response (24 MiB), enforced both from Content-Length and by counting the
     * bytes actually read.
     */
    private static final int MAX_RESPONSE = 24 * 1024 * 1024;
    /**
     * Per-family entry cap, checked together with the smaller per-family limit passed to family.
     */
    private static final int MAX_ENTRIES = 50_000;

    // Production transport: a time- and size-bounded HTTP request that does not follow redirects.
    private static final Transport HTTP = (url, deadline) -> {
        // Checked before connecting, so an expired deadline or an interrupted thread fails without
        // any network work.
        within(deadline);
        java.net.HttpURLConnection connection = StreamingConnection.open(url);
        // Timeout in milliseconds from the time left, clamped to 1..15,000: 40 s left gives 15,000
        // and 300 ms left gives 300. The clamp makes the int cast lossless.
        int ms = (int) Math.max(1, Math.min(15_000, (deadline - System.nanoTime()) / 1_000_000));
        // The connect timeout never exceeds 10 s or the read timeout.
        connection.setConnectTimeout(Math.min(10_000, ms));
        connection.setReadTimeout(ms);
        // Redirects are not followed, so a 3xx reply reaches the non-200 check below and fails.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", PlaybackOptions.userAgent());
        connection.setRequestProperty("Accept", "application/json");
        try {
            // getResponseCode sends the request; any status other than 200 is treated as an
            // unavailable API.
            if (connection.getResponseCode() != 200) throw new java.io.IOException("Provider API unavailable");
            try {
                // A declared length over the cap fails early. An unparsable header is ignored and
                // only the counting stream enforces the cap.
                String length = connection.getHeaderField("Content-Length");
                if (length != null && Long.parseLong(length) > MAX_RESPONSE)
                    throw new java.io.IOException("Provider catalog too large");
            } catch (NumberFormatException ignored) { }
            // The wrapper counts bytes and rechecks the deadline and interruption on every read,
            // so a slow or endless body cannot outlive the deadline.
            return new java.io.FilterInputStream(connection.getInputStream()) {
                int count;
                // Adds positive counts only, so -1 (end of stream) and 0 pass through unchanged.
                // It throws once the running total exceeds MAX_RESPONSE.
                private int check(int bytes) throws java.io.IOException {
                    within(deadline);
                    if (bytes > 0 && (count += bytes) > MAX_RESPONSE)
                        throw new java.io.IOException("Provider catalog too large");
                    return bytes;
                }
                @Override public int read() throws java.io.IOException {
                    within(deadline);
                    int value = in.read();
                    // A single-byte read counts as 1, and end of stream is passed as -1 so it adds
                    // nothing.
                    check(value < 0 ? -1 : 1);
                    return value;
                }
                @Override public int read(byte[] buffer, int offset, int length)
                        throws java.io.IOException {
                    within(deadline);
                    return check(in.read(buffer, offset, length));
                }
                @Override public void close() throws java.io.IOException {
                    // The connection is disconnected even if closing the underlying stream throws.
                    try { super.close(); } finally { connection.disconnect(); }
                }
            };
        } catch (java.io.IOException e) {
            // Until the stream is returned no one else holds the connection, so it is released
            // here before rethrowing.
            connection.disconnect();
            throw e;
        }
    };

    /**
     * Marks an account that was rejected or has expired, as opposed to network or format errors;
     * its message is meant for the user.
     */
    static final class AccountFailure extends java.io.IOException {
        AccountFailure(String message) { super(message); }
    }

    /**
     * Entries plus a user-facing notice, where the empty string means no notice.
     */
    static final class Result extends ArrayList<Playlist.Entry> { String notice = ""; }

    // Parses credentials, server/port and live stream format from Xtream URLs that end in the
    // given endpoint (get.php playlists or player_api.php links).
    static final class Source {
        final String base;
        final String username;
        final String password;
        final String liveExtension;

        private Source(URL url, Map<String, String> parameters)
                throws java.net.MalformedURLException {
            String path = url.getPath();
            base = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                    path.substring(0, path.lastIndexOf('/') + 1)).toString();
            username = parameters.get("username");
            password = parameters.get("password");
            // Live streams use m3u8 only when output=m3u8; any other value or none gives ts.
            liveExtension = "m3u8".equals(parameters.get("output")) ? "m3u8" : "ts";
        }

        static Source fromPlaylist(String playlistUrl) { return from(playlistUrl, "get.php"); }

        /**
         * Returns null rather than throwing for any unusable address, including any parse
         * exception.
         */
        private static Source from(String address, String endpoint) {
            try {
                URL url = new URL(address);
                String scheme = url.getProtocol();
                // Accepts only http or https with no user info, and a path ending in exactly "/"
                // plus the endpoint.
                if (!(scheme.equals("http") || scheme.equals("https")) || url.getUserInfo() != null
                        || !url.getPath().endsWith("/" + endpoint)) return null;
                Map<String, String> parameters = query(url);
                String username = parameters.get("username");
                String password = parameters.get("password");
                // Both credentials must be present, non-empty and at most 256 characters.
                return username != null && password != null && !username.isEmpty()
                        && !password.isEmpty() && username.length() <= 256 && password.length() <= 256
                        ? new Source(url, parameters) : null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * An empty action gives the bare player_api.php request that authenticate uses; the action
         * itself is appended without encoding.
         */
        URL api(String action) throws java.net.MalformedURLException {
            return new URL(base + "player_api.php?username=" + encode(username)
                    + "&password=" + encode(password) + (action.isEmpty() ? "" : "&action=" + action));
        }

        String media(String kind, String id, String extension) {
            // Credentials are percent-encoded as path segments, for example base +
            // "movie/u/p/42.mp4".
            return base + kind + "/" + encode(username) + "/" + encode(password) + "/" + id + "." + extension;
        }
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as "+", which is replaced by "%20" so the value also works
        // inside a path. UTF-8 is always supported, so the AssertionError cannot occur.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (UnsupportedEncodingException e) { throw new AssertionError(e); }
    }

    private static Map<String, String> query(URL url) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (url.getQuery() == null) return result;
        // Splits the raw query on "&" and decodes both sides. Parts without "=" or with an empty
        // name are dropped, and a repeated name keeps its last value.
        for (String part : url.getQuery().split("&")) {
            int separator = part.indexOf('=');
            if (separator > 0) result.put(
                    URLDecoder.decode(part.substring(0, separator), "UTF-8"),
                    URLDecoder.decode(part.substring(separator + 1), "UTF-8"));
        }
        return result;
    }

    /**
     * True only for kind 3 entries whose URL is a valid player_api.php Source with
     * action=get_series_info, as family builds for series.
     */
    static boolean isSeries(Playlist.Entry entry) {
        if (entry.kind != 3 || Source.from(entry.url, "player_api.php") == null)
            return false;
        try { return "get_series_info".equals(query(new URL(entry.url)).get("action")); }
        catch (Exception ignored) { return false; }
    }

    private static void within(long deadline) throws java.io.IOException {
        // Interruption is checked before the deadline. Both failures are IOException subclasses,
        // so they pass through the callers' IOException handling.
        if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
        if (System.nanoTime() > deadline) throw new java.net.SocketTimeoutException();
    }

    private static android.util.JsonReader reader(Transport transport, URL url, long deadline)
            throws java.io.IOException {
        return new android.util.JsonReader(new java.io.InputStreamReader(transport.open(url, deadline),
                java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Strings and numbers are returned as text, cut to 4096 characters. Null, boolean, object and
     * array values are skipped and give "".
     */
    private static String value(android.util.JsonReader reader) throws java.io.IOException {
        android.util.JsonToken token = reader.peek();
        if (token == android.util.JsonToken.STRING || token == android.util.JsonToken.NUMBER) {
            String result = reader.nextString();
            return result.length() > 4096 ? result.substring(0, 4096) : result;
        }
        reader.skipValue();
        return "";
    }

    private static void object(android.util.JsonReader reader) throws java.io.IOException {
        // Checks the token first, so a wrongly shaped response fails as an IOException rather than
        // an IllegalStateException from JsonReader.
        if (reader.peek() != android.util.JsonToken.BEGIN_OBJECT)
            throw new java.io.IOException("Unexpected provider response");
        reader.beginObject();
    }

    private static void array(android.util.JsonReader reader) throws java.io.IOException {
        if (reader.peek() != android.util.JsonToken.BEGIN_ARRAY)
            throw new java.io.IOException("Unexpected provider catalog");
        reader.beginArray();
    }

    /**
     * At most 18 digits, so any accepted id fits in a long.
     */
    private static boolean numeric(String value) { return value.matches("[0-9]{1,18}"); }
    private static String extension(String value, String fallback) {
        // Accepts 1 to 8 ASCII letters or digits, lower-cased; anything else, including "", gives
        // the fallback.
        return value.matches("[a-zA-Z0-9]{1,8}") ? value.toLowerCase(java.util.Locale.ROOT) : fallback;
    }

    private static void authenticate(Source source, Transport transport, long deadline)
            throws java.io.IOException {
        // Only user_info.auth and user_info.status are read; every other field and any missing
        // field leave these at "".
        String auth = "", status = "";
        try (android.util.JsonReader reader = reader(transport, source.api(""), deadline)) {
            object(reader);
            while (reader.hasNext()) {
                if (!reader.nextName().equals("user_info")) { reader.skipValue(); continue; }
                object(reader);
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("auth")) auth = value(reader);
                    else if (name.equals("status")) status = value(reader);
                    else reader.skipValue();
                }
                reader.endObject();
            }
            reader.endObject();
        }
        // auth "0" is a definite rejection. Any other value than "1", including a missing field,
        // is a plain IOException, and only then is status compared case-insensitively with
        // "active".
        if (auth.equals("0"))
            throw new AccountFailure("The provider rejected this account. Ask your administrator to "
                    + "check its login and access restrictions.");
        if (!auth.equals("1")) throw new java.io.IOException("Provider API did not confirm account");
        if (!status.equalsIgnoreCase("active"))
            throw new AccountFailure("This provider account is inactive or expired. Ask your "
                    + "administrator to renew it.");
    }

    static List<Playlist.Entry> download(Source source) throws java.io.IOException {
        return download(source, HTTP);
    }

    static List<Playlist.Entry> download(Source source, Transport transport)
            throws java.io.IOException {
        // One 60 s deadline covers authentication and all three families.
        long deadline = System.nanoTime() + 60_000_000_000L;
        authenticate(source, transport, deadline);
        Result result = new Result();
        // Both arrays are indexed by kind: 0 live, 1 VOD, 2 series.
        int[] limit = {25_000, 20_000, 5_000};
        String[] action = {"live", "vod", "series"};
        ExecutorService executor = Executors.newFixedThreadPool(3);
        List<Future<Result>> families = new ArrayList<>();
        boolean omitted = false;
        try {
            for (int index = 0; index < 3; index++) {
                // An effectively final copy of index for the lambda.
                int kind = index;
                families.add(executor.submit(() -> family(source, transport, action[kind],
                        kind, limit[kind], deadline)));
            }
            for (Future<Result> family : families) {
                try {
                    // Waits only for the time left, and at least 1 ns so an elapsed deadline still
                    // polls the future. Futures are read in live, VOD, series order, so a later
                    // non-empty notice replaces an earlier one.
                    Result partial = family.get(Math.max(1L, deadline - System.nanoTime()),
                            java.util.concurrent.TimeUnit.NANOSECONDS);
                    result.addAll(partial);
                    if (!partial.notice.isEmpty()) result.notice = partial.notice;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new java.io.InterruptedIOException();
                } catch (java.util.concurrent.ExecutionException
                        | java.util.concurrent.TimeoutException ignored) {
                    // A family that threw or ran out of time is dropped, and the omission is
                    // reported through the notice below.
                    omitted = true;
                }
            }
        } finally {
            // Runs on every exit path; cancel(true) interrupts running families, and within() then
            // stops them.
            for (Future<Result> family : families) family.cancel(true);
            executor.shutdownNow();
        }
        // Fails when no family produced entries, even if every family finished without error.
        if (result.isEmpty()) throw new java.io.IOException("Provider returned no playable catalog");
        if (omitted && result.notice.isEmpty())
            result.notice = "Some titles could not load. Refresh to retry.";
        return result;
    }

    private static Result family(Source source, Transport transport, String action, int kind,
            int limit, long deadline) throws java.io.IOException {
        // family loads the category names first, then the streams, so each stream can take its
        // category name as its group.
        within(deadline);
        Result result = new Result();
        Map<String, String> categories = new HashMap<>();
        try (android.util.JsonReader reader = reader(transport, source.api("get_" + action
                + "_categories"), deadline)) {
            array(reader);
            // At most 5,000 categories are read.
            while (reader.hasNext() && categories.size() < 5_000) {
                object(reader);
                String id = "", name = "";
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("category_id")) id = value(reader);
                    else if (key.equals("category_name")) name = value(reader);
                    else reader.skipValue();
                }
                reader.endObject();
                // Categories missing an id or a name are ignored, and a repeated id keeps its last
                // name.
                if (!id.isEmpty() && !name.isEmpty()) categories.put(id, name);
            }
        } catch (java.io.IOException ignored) { /* Category names are optional enrichment. */ }
        try (android.util.JsonReader reader = reader(transport, source.api(action.equals("series")
                ? "get_series" : "get_" + action + "_streams"), deadline)) {
            array(reader);
            // Stops at the per-family limit; entries skipped below do not count toward it.
            while (reader.hasNext() && result.size() < limit && result.size() < MAX_ENTRIES) {
                within(deadline);
                object(reader);
                String id = "", categoryId = "", name = "", extension = "", releaseDate = "";
                String added = "", number = "", logo = "";
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("stream_id") || key.equals("series_id")) id = value(reader);
                    else if (key.equals("name")) name = value(reader);
                    else if (key.equals("category_id")) categoryId = value(reader);
                    else if (key.equals("stream_icon") || key.equals("cover")) logo = value(reader);
                    else if (key.equals("container_extension")) extension = value(reader);
                    else if (key.equals("release_date") || key.equals("releaseDate")
                            || key.equals("year")) {
                        String candidate = value(reader);
                        // The longest of release_date, releaseDate and year wins: "2019" followed
                        // by "2019-04-02" keeps the full date.
                        if (releaseDate.isEmpty() || candidate.length() > releaseDate.length())
                            releaseDate = candidate;
                    } else if (key.equals("added") || key.equals("last_modified")) added = value(reader);
                    else if (key.equals("num")) number = value(reader);
                    else reader.skipValue();
                }
                reader.endObject();
                // Entries whose id is not numeric or whose name is empty are skipped.
                if (!numeric(id) || name.isEmpty()) continue;
                String group = kind == 0 ? "Live TV" : (kind == 1 ? "Movies" : "Series");
                // An empty categoryId never matches, because stored categories have non-empty ids;
                // unmatched streams keep the default group for their kind.
                if (categories.containsKey(categoryId)) group = categories.get(categoryId);
                String url;
                // Series entries point back to the API; isSeries and episodes later recognise and
                // open this URL.
                if (kind == 2) url = source.api("get_series_info").toString() + "&series_id=" + id;
                else url = source.media(kind == 0 ? "live" : "movie", id,
                        kind == 0 ? source.liveExtension : extension(extension, "mp4"));
                // Live entries become kind 4 when Playlist.kind returns 4 for them and kind 1
                // otherwise. VOD becomes 2 and series 3.
                int entryKind = kind == 0 ? (Playlist.kind(url, group) == 4 ? 4 : 1) : kind + 1;
                result.add(new Playlist.Entry(name, group, url, entryKind, positiveNumber(number),
                        date(releaseDate), timestamp(added), logo));
            }
            // Items left in the array mean the cap stopped the loop, so the user is told the
            // catalog was cut.
            if (reader.hasNext()) result.notice = "Large catalog · limited to "
                    + "25,000 live channels, 20,000 movies and 5,000 series.";
        } catch (java.io.IOException failure) {
            // Keep successful families; one malformed/unavailable family must not discard others.
            if (Thread.currentThread().isInterrupted()) throw failure;
            result.notice = "Some titles could not load. Refresh to retry.";
        }
        return result;
    }

    /**
     * Accepts only 1..999,999, so "0", "-5", "1000000" and non-numbers all give 0.
     */
    static int positiveNumber(String value) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed > 0 && parsed < 1_000_000 ? parsed : 0;
        } catch (NumberFormatException ignored) { return 0; }
    }

    /**
     * Treats the value as seconds and returns milliseconds: "1000" gives 1,000,000. Values of 0 or
     * less, values of 100,000,000,000 or more, and non-numbers give 0.
     */
    static long timestamp(String value) {
        try {
            long parsed = Long.parseLong(value);
            return parsed > 0 && parsed < 100_000_000_000L ? parsed * 1_000 : 0;
        } catch (NumberFormatException ignored) { return 0; }
    }

    static long date(String value) {
        // Accepts a bare year or a year-month-day in 1900–2099 and returns epoch milliseconds at
        // UTC midnight.
        if (value == null || !value.matches("(?:19|20)[0-9]{2}(?:-[0-9]{2}-[0-9]{2})?"))
            return 0;
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                    value.length() == 4 ? "yyyy" : "yyyy-MM-dd", java.util.Locale.ROOT);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            // Strict parsing makes impossible dates such as 2021-02-30 throw ParseException and
            // give 0 instead of rolling over.
            format.setLenient(false);
            return format.parse(value).getTime();
        } catch (java.text.ParseException ignored) { return 0; }
    }

    static List<Playlist.Entry> episodes(Playlist.Entry entry) throws java.io.IOException {
        return episodes(entry, HTTP);
    }

    static List<Playlist.Entry> episodes(Playlist.Entry entry, Transport transport)
            throws java.io.IOException {
        // Rebuilds the Source from the series URL, so episode links use the same base and
        // credentials.
        Source source = Source.from(entry.url, "player_api.php");
        if (source == null || !isSeries(entry)) throw new java.io.IOException("Invalid series");
        // Episodes get their own 30 s deadline.
        long deadline = System.nanoTime() + 30_000_000_000L;
        List<Playlist.Entry> result = new ArrayList<>();
        try (android.util.JsonReader reader = reader(transport, new URL(entry.url), deadline)) {
            object(reader);
            while (reader.hasNext() && result.size() < 5_000) {
                if (!reader.nextName().equals("episodes")) { reader.skipValue(); continue; }
                // episodes may be an object keyed by season, whose keys become the fallback
                // season, or a single array with no season.
                if (reader.peek() == android.util.JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext() && result.size() < 5_000)
                        readEpisodes(reader, source, entry.name, reader.nextName(), result, deadline);
                } else readEpisodes(reader, source, entry.name, "", result, deadline);
                // Only the first episodes field is read; the rest of the response is skipped and
                // the reader is closed.
                break;
            }
        }
        if (result.isEmpty()) throw new java.io.IOException("No episodes available");
        return result;
    }

    private static void readEpisodes(android.util.JsonReader reader, Source source, String series,
            String fallbackSeason, List<Playlist.Entry> result, long deadline)
            throws java.io.IOException {
        // A season whose value is not an array is skipped.
        if (reader.peek() != android.util.JsonToken.BEGIN_ARRAY) { reader.skipValue(); return; }
        reader.beginArray();
        while (reader.hasNext() && result.size() < 5_000) {
            within(deadline);
            object(reader);
            // season starts as the fallback from the object key and is replaced by an episode's
            // own season field.
            String id = "", season = fallbackSeason, episode = "", title = "", extension = "";
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("id")) id = value(reader);
                else if (key.equals("title")) title = value(reader);
                else if (key.equals("season")) season = value(reader);
                else if (key.equals("episode_num")) episode = value(reader);
                else if (key.equals("container_extension")) extension = value(reader);
                else reader.skipValue();
            }
            reader.endObject();
            // Episodes without a numeric id are skipped and do not count toward the 5,000 cap.
            if (!numeric(id)) continue;
            // Season "1", episode "3" and an empty title give "S1 · E3 · " followed by the series
            // name.
            String label = (season.isEmpty() ? "" : "S" + season + " · ")
                    + (episode.isEmpty() ? "" : "E" + episode + " · ")
                    + (title.isEmpty() ? series : title);
            // Episodes are kind 3 entries grouped under the series name.
            result.add(new Playlist.Entry(label, series, source.media("series", id,
                    extension(extension, "mp4")), 3));
        }
        // endArray is skipped when the cap stops the loop, because elements may remain. Both loops
        // in episodes also stop at the cap, so the reader is not advanced any further.
        if (result.size() < 5_000) reader.endArray();
    }
}
