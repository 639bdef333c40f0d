/*
 * Checks that PlaylistCache hands back stored playlist entries only for the source they were
 * written under, and only while the file is unchanged and fresh. setUp writes an Xtream.Result
 * with a notice and two entries under SOURCE; each test reads through the same cache and checks
 * either the round trip or the cases where read returns null.
 */
package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistCacheTest {
    private static final String SOURCE = "http://localhost/get.php?username=a&password=b";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PlaylistCache cache = new PlaylistCache(context);

    @Before public void setUp() throws Exception {
        Devices.start();
        // An Xtream.Result is written so the notice, not only the list, can be checked to survive
        // the round trip.
        Xtream.Result entries = new Xtream.Result();
        entries.notice = "Some titles were skipped";
        // A live entry with channel number 101, artwork and two headers, and a film with release
        // and added times and no headers, cover both filled and empty fields.
        entries.add(new Playlist.Entry("News One", "UK | News", "http://localhost/live/a/b/1.ts", 1, 101, 0, 0,
                "http://localhost/1.png", Map.of("User-Agent", "Box/1.0", "Referer", "http://localhost/")));
        entries.add(new Playlist.Entry("Film", "Movies", "http://localhost/movie/a/b/2.mp4", 2, 0, 1_600_000_000L,
                1_700_000_000L, "", Map.of()));
        cache.write(SOURCE, entries);
    }

    @Test public void readGivesBackWhatWasWrittenForTheSameSource() {
        List<Playlist.Entry> read = cache.read(SOURCE);
        assertEquals("Some titles were skipped", ((Xtream.Result) read).notice);
        assertEquals(2, read.size());
        Playlist.Entry news = read.get(0), film = read.get(1);
        assertEquals(List.of("News One", "UK | News", "http://localhost/live/a/b/1.ts", "http://localhost/1.png"),
                List.of(news.name, news.group, news.url, news.artwork));
        assertEquals(List.of(1, 101), List.of(news.kind, news.channelNumber));
        assertEquals(Map.of("User-Agent", "Box/1.0", "Referer", "http://localhost/"), news.headers);
        assertEquals(List.of(2L, 1_600_000_000L, 1_700_000_000L), List.of((long) film.kind, film.releaseDate, film.addedAt));
        assertTrue(film.headers.isEmpty());
    }

    @Test public void otherSourceStaleOrTamperedFileMisses() throws Exception {
        // A different source gets nothing from the cache written for SOURCE.
        assertNull(cache.read("http://localhost/other.m3u"));
        // The cache lives in playlist.bin under the no-backup directory.
        File file = new File(context.getNoBackupFilesDir(), "playlist.bin");
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // Changing one bit at byte 40 must make the read miss; flipping it back restores the
            // exact bytes, since XOR with 1 twice gives the original.
            flip(data, 40);
            assertNull(cache.read(SOURCE));
            flip(data, 40);
        }
        assertEquals(2, cache.read(SOURCE).size());
        // Backdating the file by a day and a minute (86,400,000 + 60,000 ms) must make it count as
        // stale.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 86_400_000L - 60_000L));
        assertNull(cache.read(SOURCE));
    }

    /**
     * Reads the byte at the offset, seeks back because the read advanced the pointer, and writes
     * it with its lowest bit inverted.
     */
    private static void flip(RandomAccessFile data, long at) throws Exception {
        data.seek(at);
        int value = data.read();
        data.seek(at);
        data.write(value ^ 1);
    }
}
