/*
 * Keeps one fetched playlist on disk between launches, sealed with an AES-GCM key held in the
 * Android Keystore. write turns the entries into JSON, encrypts it and replaces the cache file
 * through a temporary file. read reverses this and returns null for any file it cannot use, so
 * callers treat null as a cache miss. Both methods rely on the same keystore alias and file
 * layout: a 12-byte IV followed by the ciphertext and its tag.
 */
package tv.galvora.player;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Authenticated AES-GCM cache with no plaintext on disk. */
final class PlaylistCache {
    /**
     * Changing this alias leaves existing cache files sealed under the old key, so they fail to
     * decrypt and read as misses.
     */
    private static final String ALIAS = "galvora_playlist_cache";
    private final File file;

    PlaylistCache(Context context) {
        file = new File(context.getNoBackupFilesDir(), "playlist.bin");
    }

    /**
     * Creates the AES key on first use and returns the stored entry afterwards. load(null) must
     * run before the alias can be queried. The key is limited to GCM without padding, matching the
     * cipher string used by read and write.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    List<Playlist.Entry> read(String source) {
        // A missing file, one over 24 MiB, or one last written more than 24 hours ago (86,400,000
        // ms) counts as a miss.
        if (!file.exists() || file.length() > 24 * 1024 * 1024 || System.currentTimeMillis() - file.lastModified() > 86_400_000L) {
            return null;
        }
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            // A file shorter than the 12-byte IV throws here and reads as a miss.
            byte[] iv = new byte[12];
            input.readFully(iv);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal checks the 128-bit tag, so an altered file throws and returns null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            JSONObject root = new JSONObject(new String(cipher.doFinal(bytes.toByteArray()), StandardCharsets.UTF_8));
            // A cache written for another source is ignored, so switching playlists never shows
            // its entries.
            if (!Playlist.key(source).equals(root.optString("source"))) {
                return null;
            }
            JSONArray rows = root.getJSONArray("entries");
            Xtream.Result result = new Xtream.Result();
            result.notice = root.optString("notice", "");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray item = rows.getJSONArray(i);
                // Columns are read by position in the order write emits them. Indexes 0 to 2 are
                // required, and any missing later column becomes 0, an empty string or an empty
                // header map.
                result.add(new Playlist.Entry(item.getString(0), item.getString(1), item.getString(2), item.optInt(3),
                        item.optInt(4), item.optLong(5), item.optLong(6), item.optString(7), headers(item.optJSONObject(8))));
                if (result.size() >= 50_000) {
                    break;
                }
            }
            // An empty list counts as a miss.
            return result.isEmpty() ? null : result;
        } catch (Exception error) {
            return null;
        }
    }

    void write(String source, List<Playlist.Entry> entries) {
        // The previous cache stays in place until the finished temporary file is renamed over it.
        File temporary = new File(file.getParentFile(), "playlist.tmp");
        try {
            JSONArray rows = new JSONArray();
            for (Playlist.Entry entry : entries) {
                rows.put(new JSONArray().put(entry.name).put(entry.group).put(entry.url).put(entry.kind)
                        .put(entry.channelNumber).put(entry.releaseDate).put(entry.addedAt).put(entry.artwork)
                        .put(new JSONObject(entry.headers)));
            }
            // Only an Xtream.Result carries a notice; any other list stores an empty one.
            JSONObject root = new JSONObject().put("source", Playlist.key(source)).put("entries", rows)
                    .put("notice", entries instanceof Xtream.Result ? ((Xtream.Result) entries).notice : "");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so the cipher picks a fresh one; it is read back with getIV and
            // written ahead of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(root.toString().getBytes(StandardCharsets.UTF_8));
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(cipher.getIV());
                output.write(encrypted);
            }
            if (!temporary.renameTo(file)) {
                temporary.delete();
            }
        } catch (Exception error) {
            temporary.delete();
        }
    }

    /**
     * Restores only User-Agent and Referer, in that order; a null object gives an empty map.
     */
    private static Map<String, String> headers(JSONObject object) {
        Map<String, String> values = new LinkedHashMap<>();
        if (object == null) {
            return values;
        }
        for (String key : new String[] { "User-Agent", "Referer" }) {
            if (object.has(key)) {
                values.put(key, object.optString(key));
            }
        }
        return values;
    }

    void clear() {
        file.delete();
    }
}
