/*
 * Per-URI entries live in an access-ordered LinkedHashMap whose removeEldestEntry enforces the
 * capacity and reports file deletions to deleteCallback. Setters create entries implicitly through
 * item(). Getters fall back to CacheItem.empty() and add nothing. setState notifies statusListener
 * only on a real change, outside the lock. save and load persist the whole map as JSON. Most
 * methods lock on this map, and mergeFrom also locks the other map.
 */
package com.brirenex.laguikon;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
    The cache entries of one cache map file, keyed by the track's URI. It holds at most
    `capacity` entries: the least recently used one is dropped, and its kept file deleted, when
    a new one comes in. Files go to the app's cache directory (Android points java.io.tmpdir there).
*/

public class AudioCacheMap {

    /**
     * Called after an evicted pinned entry's file was deleted or not: ok is File.delete's result.
     * filePath is empty when the entry had no filename, and ok is then false.
     */
    public interface AudioCacheDeleteListener {
        void onDeleted(String fromUri, String filePath, boolean ok);
    }

    /**
     * With capacity 0, any entry put in is evicted at once, so this map stays empty and getItem on
     * it always returns CacheItem.empty().
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are package fields and may be null; each use checks for null first.
     */
    AudioCacheDeleteListener deleteCallback;
    CacheBinding.AudioCacheStatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, AudioCacheDeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
        // 16 and 0.75 are the usual initial size and load factor. true selects access order, so
        // get and put move an entry to the end and the eldest is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion: with capacity 2, adding a third URI makes size
                // 3, so the eldest is removed. Unpinned entries are dropped without touching any
                // file.
                if (size() <= capacity)
                    return false;
                if (eldest.getValue().pinned) {
                    String path = pathOf(eldest.getValue().filename);
                    boolean ok = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null)
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), path, ok);
                }
                return true;
            }
        };
    }

    /**
     * Get-or-create: every setter goes through here, so setting anything on an unknown URI adds an
     * entry, which may evict another. Under access order, the get also counts as a use.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private String pathOf(String filename) {
        // A null or empty filename maps to an empty path, not to the directory itself.
        return filename == null || filename.isEmpty() ? "" : new File(getDirectory(), filename).getPath();
    }

    public String getDirectory() {
        // Only the path is built here; the directory is not created.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file name in the cache directory for the URI, keeping its extension. */
    public String createPath(String fromUri) {
        // For a URI ending in /song.mp3?x=1, the last segment song.mp3?x=1 loses its query and
        // becomes song.mp3. The result is the URI's hashCode in hex plus .mp3. A name without a
        // dot gets no extension.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        int dot = name.lastIndexOf('.');
        return pathOf(Integer.toHexString(fromUri.hashCode()) + (dot >= 0 ? name.substring(dot) : ""));
    }

    public synchronized boolean contains(String fromUri) {
        // Unlike get, containsKey does not count as a use for eviction order.
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        // An unknown URI gets a fallback item, not null, and no entry is added. A hit still counts
        // as a use.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized boolean isDownloaded(String fromUri) {
        // pinned is the flag that setFlag sets and that eviction checks before deleting a file.
        return getItem(fromUri).pinned;
    }

    /** The cached file's path for a URI key, or for the name of a file in the cache directory. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A key without an entry is treated as a file name: getPath("x.mp3") gives the cache
        // directory joined with x.mp3.
        return pathOf(item != null ? item.filename : key);
    }

    public synchronized String getFilename(String fromUri) {
        return getItem(fromUri).filename;
    }

    public synchronized void setPath(String fromUri, String path) {
        // Only the last path segment is kept. pathOf later joins it to the cache directory, so a
        // path in another directory is not kept as given.
        item(fromUri).filename = new File(path).getName();
    }

    public synchronized void setFlag(String fromUri, boolean flag) {
        item(fromUri).pinned = flag;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        // The swap happens under the lock, but the listener is called after the lock is released,
        // so it runs without this map's lock held.
        CacheItem.CacheState old;
        synchronized (this) {
            CacheItem item = item(fromUri);
            old = item.state;
            item.state = state;
        }
        // Setting the same state again sends no notification.
        if (old != state && statusListener != null)
            statusListener.onStatusChanged(fromUri, state);
    }

    public void updateItem(String fromUri, int progress, CacheItem.CacheState state) {
        // The two setters lock separately, so another thread may see the new progress before the
        // new state.
        setProgress(fromUri, progress);
        setState(fromUri, state);
    }

    /** Copies the other map's entries into this one; they replace entries under the same URI. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll stores the other map's CacheItem objects themselves, so both maps share them
            // afterwards. Entries beyond capacity are evicted as they are inserted.
            items.putAll(other.items);
        }
    }

    /** Writes the map to the file, as JSON keyed by URI. */
    void save(File file) throws IOException, JSONException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // toJson takes the map lock; the bytes are written after it returns, outside that
            // lock.
            out.write(toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static AudioCacheMap load(File file) throws IOException, JSONException {
        // The whole file is read into one array sized from its length. If the file is shorter than
        // that, readFully throws EOFException.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return fromJson(new String(data, "UTF-8"));
    }

    private synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("filename", item.filename).put("pinned", item.pinned).put("progress", item.progress));
        }
        return json.toString();
    }

    private static AudioCacheMap fromJson(String text) throws JSONException {
        // A loaded map has the default capacity and no delete callback. If the file holds more
        // entries than that capacity, the oldest ones are evicted during loading, pinned ones with
        // their files, and nothing is reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // A missing field throws JSONException and an unknown state name throws
            // IllegalArgumentException; either one aborts the whole load.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.filename = entry.getString("filename");
            item.pinned = entry.getBoolean("pinned");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
