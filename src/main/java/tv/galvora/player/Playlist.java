/*
 * Downloads and parses M3U-style playlists into immutable Entry records. download tries an Xtream
 * source first when the link is recognised, then fetches the link as M3U with manual redirects and
 * an 8 MB cap. parse walks the text line by line, storing #EXTINF metadata and #EXTVLCOPT or
 * pipe-suffixed header options as pending state that the next URL line consumes. Each Entry
 * derives id, kind, badge, search text and place from its inputs at construction. Kind codes 1 to
 * 4 link kind, sectionLabel and the Entry constructor.
 */
package tv.galvora.player;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Playlist {
    /**
     * Each pattern captures the double-quoted attribute value; parse calls find once, so only the
     * first occurrence counts.
     */
    private static final Pattern GROUP = Pattern.compile("group-title=\"([^\"]*)\"");
    private static final Pattern ARTWORK = Pattern.compile("tvg-logo=\"([^\"]*)\"");

    /**
     * All fields are set in the nine-argument constructor; shorter ones default to a kind derived
     * from URL and group, zero numbers and dates, no artwork and no headers.
     */
    public static final class Entry {
        public final String name, group, url, id, region, country, search, badge, movieKey, artwork;
        public final int kind, channelNumber;
        public final long releaseDate, addedAt;
        public final Map<String, String> headers;

        Entry(String name, String group, String url) {
            this(name, group, url, Playlist.kind(url, group));
        }

        Entry(String name, String group, String url, int kind) {
            this(name, group, url, kind, 0, 0L, 0L);
        }

        Entry(String name, String group, String url, int kind, int channelNumber,
                long releaseDate, long addedAt) {
            this(name, group, url, kind, channelNumber, releaseDate, addedAt, "");
        }

        Entry(String name, String group, String url, int kind, int channelNumber,
                long releaseDate, long addedAt, String artwork) {
            this(name, group, url, kind, channelNumber, releaseDate, addedAt, artwork, Collections.emptyMap());
        }

        Entry(String name, String group, String url, int kind, int channelNumber,
                long releaseDate, long addedAt, String artwork, Map<String, String> headers) {
            this.headers = PlaybackOptions.sanitized(headers);
            this.artwork = artworkUrl(artwork, url);
            this.name = name.isEmpty() ? "Untitled" : name;
            this.group = group.isEmpty() ? "Other" : group;
            this.url = url;
            // id is the SHA-256 hex of the URL, so entries with the same URL share an id whatever
            // their names.
            this.id = key(url);
            // The defaulted group and name are used, so empty inputs are classified as "Other" and
            // "Untitled".
            Geography.Place place = Geography.identify(this.group, this.name);
            this.region = place.region;
            this.country = place.country;
            // Leading symbols are stripped and up to two code points uppercased, so "★ bbc one"
            // gives "BB" and a symbol-only name gives "TV"; counting code points keeps surrogate
            // pairs whole.
            String label = this.name.replaceAll("^[^\\p{L}\\p{N}]+", "").trim();
            int badgeEnd = label.offsetByCodePoints(0, Math.min(2,
                    label.codePointCount(0, label.length())));
            this.badge = label.isEmpty() ? "TV" : label.substring(0, badgeEnd).toUpperCase(Locale.ROOT);
            this.search = (this.name + " " + this.group + " " + this.region + " " + this.country)
                    .toLowerCase(Locale.ROOT);
            // An out-of-range kind is re-derived from the URL and the defaulted group.
            this.kind = kind < 1 || kind > 4 ?
                    Playlist.kind(url, this.group) : kind;
            this.channelNumber = Math.max(0, channelNumber);
            this.releaseDate = Math.max(0L, releaseDate);
            this.addedAt = Math.max(0L, addedAt);
            // Punctuation runs collapse to one space before hashing, so "Alien: Covenant" and
            // "alien covenant" share a movieKey.
            this.movieKey = key(this.name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim());
        }
    }

    static boolean sectionLabel(Entry entry) {
        // Live or audio entries framed by three or more # on both sides, such as "### Sports ###",
        // are section headings.
        return (entry.kind == 1 || entry.kind == 4) &&
                entry.name.trim().matches("(?s)^#{3,}\\s*.+?\\s*#{3,}$");
    }

    static String artworkUrl(String raw, String playlistLink) {
        if (raw == null || raw.trim().isEmpty() || raw.length() > 2048) return "";
        try {
            // An absolute raw value overrides the base; only http or https with a host and no user
            // info is kept, and any failure returns "".
            URL url = new URL(new URL(playlistLink), raw.trim());
            if ((url.getProtocol().equals("https") || url.getProtocol().equals("http")) &&
                    url.getUserInfo() == null && !url.getHost().isEmpty()) return url.toString();
        } catch (MalformedURLException ignored) { }
        return "";
    }

    // Kinds: 1 live, 2 movie, 3 series, 4 audio.
    static int kind(String url, String group) {
        String path;
        // Only the URI path is tested, so "film.mp4?token=1" still ends in ".mp4"; an unparseable
        // URL leaves only the group to decide.
        try { path = new URI(url).getPath().toLowerCase(Locale.ROOT); }
        catch (Exception ignored) { path = ""; }
        String lowerGroup = group.toLowerCase(Locale.ROOT);
        // Series is checked before movie, so a "/series/" path wins over a movies group; word
        // boundaries keep "vodafone" from matching "vod".
        if (path.contains("/series/") || lowerGroup.matches(".*\\b(series|tv shows)\\b.*")) return 3;
        if (path.contains("/movie/") || lowerGroup.matches(".*\\b(movies|vod|films)\\b.*")) return 2;
        if (lowerGroup.matches(".*\\b(radio)\\b.*") ||
                path.matches(".*\\.(mp3|aac|ogg)$")) return 4;
        if (path.matches(".*\\.(mp4|mkv|avi|mov|webm)$")) return 2;
        return 1;
    }

    static String key(String url) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(64);
            for (byte item : hash) {
                // Each byte yields two lowercase hex digits, giving 64 characters for the 32-byte
                // digest.
                value.append(Character.forDigit((item >> 4) & 15, 16));
                value.append(Character.forDigit(item & 15, 16));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is required on every Java platform, so this is wrapped as an unchecked
            // error.
            throw new IllegalStateException(error);
        }
    }

    public static List<Entry> parse(String playlist, String baseUrl) throws IOException {
        String body = playlist.replace("\uFEFF", "").trim();
        // BOMs and surrounding whitespace are removed only for this header check.
        if (!body.startsWith("#EXTM3U")) throw new IOException("The link did not return an M3U playlist.");
        ArrayList<Entry> entries = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader(playlist));
        String group = "Other", pendingName = "";
        String line, pendingArtwork = "";
        int pendingChannelNumber = 0;
        Map<String, String> pendingOptions = new LinkedHashMap<>();
        while ((line = reader.readLine()) != null) {
            line = line.replace("\uFEFF", "").trim();
            // An HLS tag means the link is itself a media playlist, so it becomes one live entry
            // at baseUrl and entries already collected are discarded.
            if (line.startsWith("#EXT-X-"))
                return Collections.singletonList(new Entry("Live stream", "Live TV", baseUrl));
            if (line.startsWith("#EXTINF:")) {
                // Options from earlier lines are dropped here, so #EXTVLCOPT lines only apply when
                // they follow their #EXTINF.
                pendingOptions.clear();
                int metadataComma = lastMetadataComma(line);
                // The name starts after the first comma outside double quotes, so '#EXTINF:-1
                // tvg-name="A, B",News, HD' yields "News, HD".
                pendingName = metadataComma >= 0 ? line.substring(metadataComma + 1).trim() : "Channel";
                Matcher groupMatch = GROUP.matcher(line);
                group = groupMatch.find() ? groupMatch.group(1) : "Other";
                Matcher artworkMatch = ARTWORK.matcher(line);
                pendingArtwork = artworkMatch.find() ? artworkMatch.group(1) : "";
                // At most six digits keeps parseInt within int range.
                Matcher channelMatch = Pattern.compile("(?:tvg-chno|channel-number)=\"([0-9]{1,6})\"").matcher(line);
                pendingChannelNumber = channelMatch.find() ? Integer.parseInt(channelMatch.group(1)) : 0;
            } else if (line.startsWith("#EXTVLCOPT:")) {
                String option = line.substring("#EXTVLCOPT:".length());
                int split = option.indexOf('=');
                // Keys are kept verbatim, such as "http-user-agent"; Entry maps them through
                // sanitized.
                if (split > 0) pendingOptions.put(option.substring(0, split),
                        option.substring(split + 1));
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    // A suffix like "url|User-Agent=x&Referer=y" adds URL-decoded pairs to the
                    // same map, overriding earlier options with the same key; a pair with bad
                    // escapes is skipped alone.
                    int separator = line.indexOf('|');
                    String rawUrl = separator < 0 ? line : line.substring(0, separator);
                    if (separator >= 0) for (String option : line.substring(separator + 1).split("&")) {
                        int equals = option.indexOf('=');
                        if (equals > 0) try { pendingOptions.put(
                                URLDecoder.decode(option.substring(0, equals), "UTF-8"),
                                URLDecoder.decode(option.substring(equals + 1), "UTF-8"));
                            } catch (IllegalArgumentException ignored) { }
                    }
                    // Relative URLs resolve against baseUrl; non-HTTP schemes are skipped without
                    // an error.
                    URL base = new URL(baseUrl), url = new URL(base, rawUrl);
                    if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
                        // Unnamed entries are numbered by position among kept entries, so the
                        // fourth becomes "Channel 4".
                        String name = pendingName.isEmpty() ? "Channel " + (entries.size() + 1) : pendingName;
                        entries.add(new Entry(name, group, url.toString(), kind(url.toString(), group),
                                pendingChannelNumber, 0L, 0L, pendingArtwork, pendingOptions));
                        if (entries.size() >= 50000) break;
                    }
                } catch (MalformedURLException ignored) { }
                // Pending metadata resets after every URL line, kept or not, so it never carries
                // to the next stream.
                pendingName = ""; group = "Other"; pendingArtwork = ""; pendingChannelNumber = 0;
                pendingOptions.clear();
            }
        }
        if (entries.isEmpty()) throw new IOException("The playlist has no playable entries.");
        return entries;
    }

    private static int lastMetadataComma(String line) {
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char current = line.charAt(index);
            // Each double quote toggles the quoted state, so commas inside attribute values are
            // ignored.
            if (current == '"') quoted = !quoted;
            else if (current == ',' && !quoted) return index;
        }
        return -1;
    }

    public static List<Entry> download(String link) throws IOException {
        Xtream.Source source = Xtream.Source.fromPlaylist(link);
        if (source != null) {
            // Account failures propagate; other I/O errors fall back to M3U unless the thread was
            // interrupted.
            try { return Xtream.download(source); }
            catch (Xtream.AccountFailure failure) { throw failure; }
            catch (IOException error) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); }
        }
        return downloadM3u(link);
    }

    static List<Entry> downloadM3u(String link) throws IOException {
        URL current = new URL(link);
        // Six requests allow five redirects; a sixth redirect ends the loop with an error.
        for (int redirect = 0; redirect < 6; redirect++) {
            if (!current.getProtocol().equals("http") && !current.getProtocol().equals("https"))
                throw new IOException("Unsupported playlist link.");
            HttpURLConnection connection = StreamingConnection.open(current);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            // Redirects are followed by hand so each hop's scheme is checked and a relative
            // Location resolves against the current URL.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", PlaybackOptions.userAgent());
            int status;
            try { status = connection.getResponseCode(); }
            catch (IOException error) { connection.disconnect(); throw error; }
            if (status >= 300 && status < 400) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) throw new IOException("Playlist redirect failed.");
                current = new URL(current, location);
                continue;
            }
            try {
                if (status != 200) throw new IOException("Playlist provider returned an error.");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // The cap is checked before writing, so reading stops as soon as the body
                        // would exceed 8 MB.
                        if (output.size() + read > 8 * 1024 * 1024)
                            throw new IOException("Playlist is larger than 8 MB. Ask your administrator for a smaller playlist.");
                        output.write(buffer, 0, read);
                    }
                }
                // The final URL after redirects becomes the base for relative entries.
                return parse(output.toString(StandardCharsets.UTF_8.name()), current.toString());
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many playlist redirects.");
    }
}
