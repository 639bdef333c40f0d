/*
 * Checks how provider answers turn into playlist entries: M3U text parsing, the kind and key
 * rules, the download path that probes the Xtream API before reading plain M3U, and the Xtream
 * catalog reader. Parsing tests feed literal text with a fixed base link. Download tests drive a
 * MockWebServer whose queued responses are consumed in request order, so the order of enqueue
 * calls mirrors the fetches the code is expected to make. Xtream tests avoid the network through a
 * transport lambda that answers each player_api action from a map, which lets a single action be
 * made to fail.
 */
package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlist.parse, Playlist.download and Xtream.download: how provider answers become entries. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String BASE = "http://host.test/lists/main.m3u";

    @Test public void parseReadsMetadataOptionsAndRelativeLinks() throws Exception {
        // The leading byte-order mark must not stop the header from being recognised. The name is
        // everything after the first comma outside the quoted attributes, so the comma in the
        // group stays in the group and the one in the name stays in the name.
        List<Playlist.Entry> list = Playlist.parse("\uFEFF#EXTM3U\n"
                + "#EXTINF:-1 tvg-chno=\"12\" tvg-logo=\"a.png\" group-title=\"News, World\",BBC One, HD\n"
                + "#EXTVLCOPT:http-user-agent=Box/2\n"
                + "#EXTVLCOPT:http-referrer=http://ref.test/\n"
                + "#EXTVLCOPT:network-caching=1000\n"
                + "live/bbc.ts\n"
                + "#EXTINF:-1 group-title=\"Radio\",Jazz\n"
                + "rtmp://host.test/jazz\n"
                + "http://host.test/a.mp3|User-Agent=My%20Agent&Referer=bad\n"
                + "#EXTINF:-1,Film\n"
                + "http://host.test/movie/film.mkv\n", BASE);
        assertEquals(3, list.size());
        Playlist.Entry bbc = list.get(0);
        assertEquals("BBC One, HD", bbc.name);
        assertEquals("News, World", bbc.group);
        assertEquals("http://host.test/lists/live/bbc.ts", bbc.url);
        // Relative artwork resolves against the stream link, not against BASE: a.png lands in
        // lists/live/, beside bbc.ts.
        assertEquals("http://host.test/lists/live/a.png", bbc.artwork);
        assertEquals(12, bbc.channelNumber);
        assertEquals(1, bbc.kind);
        // Of the three EXTVLCOPT lines only two become headers; network-caching is dropped, and
        // http-referrer is sent as Referer.
        assertEquals(Map.of("User-Agent", "Box/2", "Referer", "http://ref.test/"), bbc.headers);
        // The rejected rtmp line takes its metadata with it; the next line is numbered by position.
        Playlist.Entry second = list.get(1);
        assertEquals("Channel 2", second.name);
        // With no EXTINF of its own, the piped link gets the default group Other.
        assertEquals("Other", second.group);
        // An .mp3 link in group Other counts as kind 4.
        assertEquals(4, second.kind);
        // Options after the pipe are percent-decoded; User-Agent is kept while Referer=bad is left
        // out.
        assertEquals(Map.of("User-Agent", "My Agent"), second.headers);
        // The EXTVLCOPT headers belong to the first entry only; the film gets none, and its
        // /movie/ path gives kind 2.
        assertEquals(2, list.get(2).kind);
        assertTrue(list.get(2).headers.isEmpty());

        // A media playlist with EXT-X tags and segment lines but no EXTINF is taken as one stream
        // at the link itself, so its url is BASE and seg.ts is not an entry.
        List<Playlist.Entry> stream = Playlist.parse("#EXTM3U\n#EXT-X-VERSION:3\nseg.ts\n", BASE);
        assertEquals(1, stream.size());
        assertEquals(BASE, stream.get(0).url);
        // An HTML page is not M3U at all, while a header with an EXTINF but no link parses yet
        // keeps no entry; each gets its own message.
        for (String text : new String[] {"<html>Sign in</html>", "#EXTM3U\n#EXTINF:-1,Only a name\n"}) {
            try {
                Playlist.parse(text, BASE);
                fail(text);
            } catch (IOException expected) {
                assertEquals(text.startsWith("<") ? "The link did not return an M3U playlist."
                        : "The playlist has no playable entries.", expected.getMessage());
            }
        }
    }

    @Test public void kindAndMovieKeyFollowUrlAndGroup() {
        // /series/ in the path wins over a Movies group.
        assertEquals(3, Playlist.kind("http://h/series/a.mp4", "Movies"));
        assertEquals(3, Playlist.kind("http://h/a", "Best TV Shows"));
        assertEquals(2, Playlist.kind("http://h/movie/a.mp3", ""));
        assertEquals(2, Playlist.kind("http://h/a.mp3", "VOD English"));
        // A Radio group makes even an .mp4 link audio, and the .AAC case shows the extension check
        // ignores case.
        assertEquals(4, Playlist.kind("http://h/a.mp4", "Radio Hits"));
        assertEquals(4, Playlist.kind("http://h/a.AAC", "Music"));
        // In a Music group a .mkv link is still a movie, so that group alone does not force audio.
        assertEquals(2, Playlist.kind("http://h/a.mkv", "Music"));
        // Moviestar contains Movie but does not count as a movie group; the /live/ path gives 1.
        assertEquals(1, Playlist.kind("http://h/live/a.ts", "Moviestar"));
        // Case and punctuation drop out of movieKey, so the colon and the capital M give the same
        // key.
        assertEquals(new Playlist.Entry("Movie: Part 2", "", "http://h/1").movieKey,
                new Playlist.Entry("movie part 2", "", "http://h/2").movieKey);
        // Leading symbols are skipped and the badge is BB, the start of bbc, not the initials BO.
        assertEquals("BB", new Playlist.Entry("## bbc one", "", "http://h/1").badge);
    }

    @Test public void downloadTriesXtreamThenM3uButStopsOnAccountFailure() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            String m3u = "#EXTM3U\n#EXTINF:-1,One\nlive/1.ts\n";
            // The 404 answers the player_api probe made from the get.php link; the M3U body
            // answers the fallback fetch of the link itself.
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setBody(m3u));
            String link = server.url("/get.php?username=u&password=p").toString();
            List<Playlist.Entry> list = Playlist.download(link);
            // live/1.ts resolves against the directory of the get.php link, the server root.
            assertEquals(server.url("/live/1.ts").toString(), list.get(0).url);
            assertEquals("/player_api.php?username=u&password=p", server.takeRequest().getPath());
            assertEquals("/get.php?username=u&password=p", server.takeRequest().getPath());

            // Auth 0 is an account failure, which ends the download without the M3U fallback, so
            // only one response is queued.
            server.enqueue(new MockResponse().setBody("{\"user_info\":{\"auth\":0}}"));
            try {
                Playlist.download(link);
                fail();
            } catch (Xtream.AccountFailure expected) {
                assertTrue(expected.getMessage().startsWith("The provider rejected this account."));
            }
            // Consumes the single player_api request so the recorded requests stay in step with
            // the queue.
            server.takeRequest();

            // A relative redirect is followed, and the final url is the base of relative entries.
            server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/v2/list.m3u"));
            server.enqueue(new MockResponse().setBody(m3u));
            assertEquals(server.url("/v2/live/1.ts").toString(), Playlist.download(server.url("/a.m3u").toString()).get(0).url);
            // A 500 on the list itself becomes an IOException with a fixed message.
            server.enqueue(new MockResponse().setResponseCode(500));
            try {
                Playlist.download(server.url("/a.m3u").toString());
                fail();
            } catch (IOException expected) {
                assertEquals("Playlist provider returned an error.", expected.getMessage());
            }
        }
    }

    /** A provider answering each player_api action with its text; a missing action fails. */
    private static Xtream.Transport provider(Map<String, String> answers) {
        return (url, deadline) -> {
            String query = url.getQuery();
            // A query with no action is the account request, so it is looked up under the empty
            // string.
            String action = query.contains("action=") ? query.replaceAll(".*action=([a-z_]+).*", "$1") : "";
            String body = answers.get(action);
            // An unanswered action fails like a dead endpoint, which is how a test makes one
            // family fail.
            if (body == null) throw new IOException("down");
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        };
    }

    @Test public void xtreamReadsFamiliesAndKeepsOthersWhenOneFails() throws Exception {
        // The username a%20b stays encoded in every built link, and output=m3u8 picks the live
        // extension.
        Xtream.Source source = Xtream.Source.fromPlaylist("http://x.test:8080/iptv/get.php?username=a%20b&password=p&output=m3u8");
        Map<String, String> answers = new HashMap<>();
        answers.put("", "{\"server_info\":{},\"user_info\":{\"auth\":1,\"status\":\"Active\"}}");
        answers.put("get_live_categories", "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\"Radio FM\"}]");
        // The stream with id x is dropped, leaving two live entries.
        answers.put("get_live_streams", "[{\"stream_id\":11,\"name\":\"One\",\"category_id\":\"1\",\"num\":\"5\"},"
                + "{\"stream_id\":\"x\",\"name\":\"Bad\"},{\"stream_id\":12,\"name\":\"Jazz\",\"category_id\":\"2\"}]");
        answers.put("get_vod_streams", "[{\"stream_id\":21,\"name\":\"Film\",\"container_extension\":\"MKV\","
                + "\"year\":\"2021\",\"release_date\":\"2021-02-03\",\"added\":\"1600000000\"}]");
        answers.put("get_series", "[{\"series_id\":31,\"name\":\"Show\",\"cover\":\"http://x.test/c.jpg\"}]");
        List<Playlist.Entry> list = Xtream.download(source, provider(answers));
        assertEquals(4, list.size());
        Playlist.Entry one = list.get(0), jazz = list.get(1), film = list.get(2), show = list.get(3);
        // Live links are base/live/user/pass/id.ext under the /iptv prefix and port 8080 of the
        // get.php link.
        assertEquals("http://x.test:8080/iptv/live/a%20b/p/11.m3u8", one.url);
        assertEquals("News", one.group);
        assertEquals(5, one.channelNumber);
        assertEquals(1, one.kind);
        // Jazz sits in the Radio FM category, which makes it audio.
        assertEquals(4, jazz.kind);
        // Container MKV is lowercased into .mkv; with no category the film goes to Movies.
        assertEquals("http://x.test:8080/iptv/movie/a%20b/p/21.mkv", film.url);
        assertEquals(2, film.kind);
        assertEquals("Movies", film.group);
        // release_date 2021-02-03 reads as UTC midnight, 1612310400 seconds, times 1000; added is
        // seconds too, so 1600000000 becomes 1600000000000 ms.
        assertEquals(1612310400000L, film.releaseDate);
        assertEquals(1600000000000L, film.addedAt);
        // A series entry carries no stream link; its url is the get_series_info request for series
        // 31.
        assertEquals("http://x.test:8080/iptv/player_api.php?username=a%20b&password=p&action=get_series_info&series_id=31", show.url);
        assertEquals(3, show.kind);
        assertEquals("http://x.test/c.jpg", show.artwork);
        assertTrue(Xtream.isSeries(show));
        assertEquals("", ((Xtream.Result) list).notice);

        // Without get_series that action throws, yet live and movie entries are kept and the
        // notice asks for a refresh.
        answers.remove("get_series");
        Xtream.Result partial = (Xtream.Result) Xtream.download(source, provider(answers));
        assertEquals(3, partial.size());
        assertEquals("Some titles could not load. Refresh to retry.", partial.notice);
    }

    @Test public void xtreamAccountAndCatalogFailures() throws Exception {
        Xtream.Source source = Xtream.Source.fromPlaylist("http://x.test/get.php?username=u&password=p");
        // auth as the string 0 still rejects; a missing auth is no confirmation; lowercase active
        // passes the account check and fails only for lack of a catalog.
        String[] accounts = {"{\"user_info\":{\"auth\":\"0\"}}", "{\"user_info\":{\"auth\":1,\"status\":\"Expired\"}}",
                "{\"user_info\":{}}", "{\"user_info\":{\"auth\":1,\"status\":\"active\"}}"};
        String[] messages = {"The provider rejected this account.", "This provider account is inactive or expired.",
                "Provider API did not confirm account", "Provider returned no playable catalog"};
        for (int i = 0; i < accounts.length; i++) {
            try {
                // Each account answer is alone in the map, so any catalog request fails.
                Xtream.download(source, provider(Map.of("", accounts[i])));
                fail(accounts[i]);
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(messages[i]));
                // Only the rejected and expired accounts are AccountFailure; the other two are
                // plain IOExceptions.
                assertEquals(accounts[i], i < 2, expected instanceof Xtream.AccountFailure);
            }
        }
        // A kind-3 entry with a /series/ stream link is not an Xtream series, unlike the
        // get_series_info link above.
        assertFalse(Xtream.isSeries(new Playlist.Entry("Show", "Series", "http://x.test/series/u/p/1.mp4", 3)));
    }
}
