/*
 * A playlist keeps its tracks in the given order, plus a parallel order array that maps play
 * positions to item indexes. currentIndex is an item index or -1. advance and previous turn it
 * into a play position, step, and map back, so the same code serves sequential and shuffled play.
 * PlaylistLoader writes a playlist as JSON in the app's files folder and reads it back in two
 * steps, load and then createPlaylist. PlaylistExpander gathers tracks from resource arrays or
 * podcast feeds, and build turns them into a playlist; its volatile state lets another thread
 * cancel a running expand.
 */
package com.brirenex.laguikon;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** An ordered list of tracks with its identity, descriptive fields, play position and modes. */
public class Playlist {
    /**
     * OFF stops at either end. ONE_TRACK replays the current track when it ends, yet still wraps
     * to the first on a manual next. ALL_TRACKS wraps both ways.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only SHUFFLE makes advance and previous walk the order array. That array stays 0, 1, 2, ...
     * until shuffle is called, so setting SHUFFLE alone still plays in list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist comes from: AUTOMATIC = built from a screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the position moves on: MANUAL (next button) or TRACK_COMPLETED (end of a track). */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * One generator shared by every shuffle.
     */
    private static final Random random = new Random();

    /** Owner of the list (the screen's class name). */
    public String id;
    /** Storage key of the list, e.g. "Audio542533/playlist_12". */
    public String name;
    /**
     * These descriptive fields may be null; toJson then leaves the key out, and fromJson reads a
     * missing key back as null.
     */
    public String title;
    public String description;
    public String author;
    public String category;
    public String copyright;
    public String version;
    public String genre;
    public String website;
    public String artwork;
    public String created;
    /** Assets folder that asset track uris are relative to; null or "" for none. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Never written by toJson or set by build, so every loaded or built playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor, kept by reference rather than copied.
     */
    private final List<AudioItem> items;
    /**
     * Maps play position to item index and is as long as the list was at construction; it starts
     * as 0, 1, 2, ... and only shuffle rewrites it.
     */
    private int[] order;
    /**
     * An item index, not a play position; -1 means no track is current.
     */
    private int currentIndex = -1;

    /**
     * Three items give the identity order {0, 1, 2}, so shuffled and sequential play agree until
     * shuffle runs.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
    }

    /** Kept for the screens' call before comparing playlists; there is no state to prepare. */
    public static void prepare() {
    }

    /** True when a track type in the arrays is a podcast feed, which only the manager's EXPAND turns into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only indexes present in both arrays are checked: with five types and three files, types
        // 3 and 4 are ignored. files serves just as that bound.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromToken(types[i]) == AudioItem.Source.PODCAST) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null instead of throwing; getUri, canPlayAt
        // and getCurrentItem rely on this.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for a bad index and for an item without a uri.
        return item != null ? item.uri : null;
    }

    /** True for an item the player can open: a track with a uri, not an unexpanded feed. */
    public boolean canPlayAt(int index) {
        AudioItem item = getItem(index);
        return item != null && item.source != AudioItem.Source.PODCAST && item.uri != null && item.uri.length() > 0;
    }

    public int indexOf(AudioItem item) {
        // Returns the first index for which AudioItem.areSame holds, or -1.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) return i;
        }
        return -1;
    }

    /** Index of the first track with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // equal treats two nulls as a match, so indexOf(null) finds the first track without a
            // uri.
            if (equal(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other out-of-range value is ignored and the old index stays: with three items, 5
        // changes nothing and -1 clears the current track.
        if (index == -1 || isValidIndex(index)) currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Null when no track is current.
        return getItem(currentIndex);
    }

    /** Same list: same owner id and storage name (a newer version of it counts too). */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Sizes must match first. Items are then compared position by position in each list's own
        // play order, so the same tracks shuffled differently give false.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < order.length; i++) {
            if (!AudioItem.areSame(items.get(order[i]), other.items.get(other.order[i]))) return false;
        }
        return true;
    }

    /** New random play order; the current track comes first. */
    public void shuffle() {
        // Trace with four items and currentIndex 2: the others {0, 1, 3} are shuffled, say to {3,
        // 0, 1}, then 2 goes in front, giving order {2, 3, 0, 1}. With no current track all
        // indexes are shuffled. shuffleMode is left as it is.
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) if (i != currentIndex) list.add(i);
        Collections.shuffle(list, random);
        if (isValidIndex(currentIndex)) list.add(0, currentIndex);
        for (int i = 0; i < order.length; i++) order[i] = list.get(i);
    }

    /** Moves to the next track; false when the end is reached and repeat is off. */
    public boolean advance(AdvanceReason reason) {
        // An empty list has nothing to move to.
        if (items.isEmpty()) return false;
        // When a track ends under ONE_TRACK it stays current, and true is returned so it plays
        // again; a MANUAL next skips this and moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        // With no current track position() is -1, so pos is 0 and the first track in play order is
        // chosen.
        int pos = position() + 1;
        // Past the end, OFF returns false and leaves currentIndex as it was. ONE_TRACK and
        // ALL_TRACKS wrap: with three items and current 2, pos 3 becomes 0.
        if (pos >= items.size()) {
            if (repeatMode == RepeatMode.OFF) return false;
            pos = 0;
        }
        currentIndex = itemAt(pos);
        return true;
    }

    /** Moves to the previous track; at the first one it wraps only when repeating all tracks. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // With no current track pos is -2, so only ALL_TRACKS moves anywhere, to the last track.
        int pos = position() - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            pos = items.size() - 1;
        }
        currentIndex = itemAt(pos);
        return true;
    }

    private int position() {
        // In sequential play, positions equal item indexes. In shuffle, the position is found by a
        // linear search of order, and it is -1 when currentIndex is -1.
        if (shuffleMode != ShuffleMode.SHUFFLE) return currentIndex;
        for (int i = 0; i < order.length; i++) if (order[i] == currentIndex) return i;
        return -1;
    }

    private int itemAt(int pos) {
        // Inverse of position: order {2, 3, 0, 1} maps play position 1 to item 3.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    private static boolean equal(String a, String b) {
        // Null-safe comparison: two nulls are equal, while null and a string are not.
        return a == null ? b == null : a.equals(b);
    }

    /** Reads and writes a playlist as JSON in the app's files folder. */
    public static class PlaylistLoader {
        /**
         * Also used by PlaylistExpander for its own state.
         */
        public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED. load checks it after every read
         * and then leaves CANCELLED in place instead of LOADED or FAILED.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was last written (File.lastModified, ms). */
        public long timestamp;
        /**
         * The playlist that save writes; it is null after the no-argument constructor.
         */
        private final Playlist playlist;
        /**
         * Raw text from the last load, parsed later by createPlaylist.
         */
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        /** Reads the file; throws FileNotFoundException when it is missing. */
        public void load(Context context, String filename) throws IOException {
            // LOADING is set before the file is opened, so a missing file goes from LOADING to
            // FAILED.
            state = LoadState.LOADING;
            File file = new File(context.getFilesDir(), filename);
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // Read only after the open succeeded, so a failed open keeps the previous
                // timestamp.
                timestamp = file.lastModified();
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0 && !isCancelled()) sb.write(buf, 0, n);
                // Decoding all the bytes at once keeps a multi-byte character that is split
                // between two 8 KB reads intact. After a cancel, this text holds only the bytes
                // read so far.
                json = sb.toString("UTF-8");
                if (!isCancelled()) state = LoadState.LOADED;
            } catch (IOException e) {
                // A failure after a cancel keeps CANCELLED; the exception is rethrown either way.
                if (!isCancelled()) state = LoadState.FAILED;
                throw e;
            } finally {
                if (in != null) in.close();
            }
        }

        /** The playlist in the file read by load. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // Parses the text of the last load. A malformed file ends as FAILED, with the
                // JSONException wrapped in an IOException.
                return fromJson(new JSONObject(json));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            OutputStream out = null;
            try {
                // Serialising before the file is opened means a JSONException leaves an existing
                // file untouched, since opening a FileOutputStream truncates it.
                String text = toJson(playlist).toString();
                out = new FileOutputStream(new File(context.getFilesDir(), filename));
                out.write(text.getBytes("UTF-8"));
                // SAVED is set once the bytes are written, before the stream is closed.
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                if (out != null) out.close();
            }
        }

        /**
         * Keys of the descriptive fields, index for index with values(). A new field must go into
         * both at the same place, and into fromJson; id and name are written separately.
         */
        private static final String[] FIELDS = {"title", "description", "author", "category", "copyright",
                "version", "genre", "website", "artwork", "created", "folder"};

        private static String[] values(Playlist p) {
            return new String[] {p.title, p.description, p.author, p.category, p.copyright,
                    p.version, p.genre, p.website, p.artwork, p.created, p.folder};
        }

        static JSONObject toJson(Playlist p) throws JSONException {
            // Enums are stored by name and item sources by token. Null fields drop out, because
            // putting a null value removes the key. The order array is not saved, so a reloaded
            // playlist plays in list order until it is shuffled again.
            JSONObject o = new JSONObject();
            o.put("id", p.id).put("name", p.name);
            String[] v = values(p);
            for (int i = 0; i < FIELDS.length; i++) o.put(FIELDS[i], v[i]);
            o.put("source", p.source.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex);
            JSONArray a = new JSONArray();
            for (AudioItem item : p.items) {
                a.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year)
                        .put("source", item.source.token()));
            }
            return o.put("items", a);
        }

        static Playlist fromJson(JSONObject o) throws JSONException {
            // items, each item's source, and the playlist's source, shuffleMode, repeatMode and
            // currentIndex are required, so a missing one throws JSONException. All other keys may
            // be absent and read as null.
            JSONArray a = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                AudioItem item = new AudioItem(j.optString("uri", null), j.optString("title", null),
                        j.optString("description", null), AudioItem.Source.fromToken(j.getString("source")));
                item.album = j.optString("album", null);
                item.artist = j.optString("artist", null);
                item.year = j.optString("year", null);
                items.add(item);
            }
            // A new Playlist, so play order starts as list order.
            Playlist p = new Playlist(o.optString("id", null), o.optString("name", null), items);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.category = o.optString("category", null);
            p.copyright = o.optString("copyright", null);
            p.version = o.optString("version", null);
            p.genre = o.optString("genre", null);
            p.website = o.optString("website", null);
            p.artwork = o.optString("artwork", null);
            p.created = o.optString("created", null);
            p.folder = o.optString("folder", null);
            p.source = PlaylistSource.valueOf(o.getString("source"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            // Goes through setCurrentIndex, so a saved index outside the loaded items is dropped
            // and the index stays -1.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }

    /**
     * Builds a playlist from a screen's four arrays (files, titles, descriptions, track types).
     * withTracks keeps each entry as it is; expand replaces a podcast feed entry by the feed's episodes,
     * fetched over HTTP.
     */
    public static class PlaylistExpander {
        /**
         * Owner id and storage key; key becomes the built playlist's name.
         */
        public String id;
        public String key;
        public String title;
        public String description;
        public String author;
        public String category;
        public String copyright;
        public String version;
        public String genre;
        public String website;
        public String artwork;
        public String created;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Tracks appended by withTracks and expand in call order; either may be called, and more
         * than once.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from another thread is seen by a running expand.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The feed connection being read, published so cancel can disconnect it; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not used, and id and key stay null until assigned.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.LOADING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public void cancel() {
            // The flag is set before disconnecting, so when the disconnect breaks a read, expand
            // sees the cancel and does not record FAILED.
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Entries are kept as they are, podcast feeds too, and state is not touched, so build
            // works right after. Every other array must be at least as long as files, which sets
            // the count.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromToken(types[i])));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start makes expand do nothing, so build returns null.
            if (isCancelled()) return this;
            state = PlaylistLoader.LoadState.LOADING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Source type = AudioItem.Source.fromToken(types[i]);
                if (type != AudioItem.Source.PODCAST) {
                    // Ordinary tracks are copied straight from the arrays.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    // A feed entry is replaced by its episodes, appended in feed order.
                    readFeed(files[i]);
                } catch (IOException | XmlPullParserException | RuntimeException e) { // cancel()'s disconnect may end a read unchecked
                    // The first failing feed stops the whole expand. Tracks gathered so far stay
                    // in items, but build returns null.
                    if (!isCancelled()) state = PlaylistLoader.LoadState.FAILED;
                    return this;
                }
            }
            // A run ended by cancel stays CANCELLED.
            if (!isCancelled()) state = PlaylistLoader.LoadState.LOADED;
            return this;
        }

        /** The playlist built so far; null when expand failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) return null;
            // A copy, so later expand calls do not change a playlist already returned. folder is
            // not set, and currentIndex starts at -1.
            Playlist p = new Playlist(id, key, new ArrayList<AudioItem>(items));
            p.title = title;
            p.description = description;
            p.author = author;
            p.category = category;
            p.copyright = copyright;
            p.version = version;
            p.genre = genre;
            p.website = website;
            p.artwork = artwork;
            p.created = created;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are ten seconds, so a stalled connect or read ends as a failure
            // instead of waiting on.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            // Published before the first network call, so cancel can disconnect during it.
            connection = c;
            try {
                // Only 200 is accepted here, so even a 206 reply fails the expand.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                XmlPullParser xp = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                xp.setInput(c.getInputStream(), null);
                AudioItem episode = null;
                String channelTitle = null;
                // The loop also ends on cancel, leaving the episodes read so far in items.
                for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT && !isCancelled(); ev = xp.next()) {
                    // A closing item tag adds the episode only if an enclosure gave it a url, so
                    // items without audio are dropped.
                    if (ev == XmlPullParser.END_TAG && "item".equals(xp.getName())) {
                        if (episode.uri != null) items.add(episode);
                        episode = null;
                    }
                    if (ev != XmlPullParser.START_TAG) continue;
                    String tag = xp.getName();
                    if ("item".equals(tag)) {
                        // Each item tag opens an episode with source URL.
                        episode = new AudioItem(null, null, null, AudioItem.Source.URL);
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.uri = xp.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // nextText moves the parser to the closing tag, so the loop's next()
                        // continues after the element.
                        String text = xp.nextText();
                        // Outside an item only the first title is kept as the channel title.
                        if (episode != null) episode.title = text;
                        else if (channelTitle == null) channelTitle = text;
                    } else if ("description".equals(tag)) {
                        String text = xp.nextText();
                        // Outside an item the feed description fills description only while it is
                        // still null, so a value set before expand wins.
                        if (episode != null) episode.description = text;
                        else if (description == null) description = text;
                    } else if (episode == null) {
                        // Other tags outside an item go to channelField; any other tag inside an
                        // item is skipped.
                        channelField(xp, tag);
                    }
                }
                // The channel title is used only when no title was set beforehand.
                if (title == null) title = channelTitle;
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        private void channelField(XmlPullParser xp, String tag) throws IOException, XmlPullParserException {
            // Each channel field keeps its first value and never replaces one set before, and tags
            // are matched by their full names, prefix included. An image counts only when it has
            // an href attribute, which is where artwork comes from.
            if ("itunes:image".equals(tag) || ("image".equals(tag) && xp.getAttributeValue(null, "href") != null)) {
                if (artwork == null) artwork = xp.getAttributeValue(null, "href");
            } else if ("link".equals(tag) && xp.getAttributeValue(null, "href") == null) {
                String text = xp.nextText();
                if (website == null) website = text;
            } else if ("author".equals(tag) || "itunes:author".equals(tag)) {
                String text = xp.nextText();
                if (author == null) author = text;
            } else if ("category".equals(tag)) {
                // The category's text attribute is preferred over the element's text.
                String text = xp.getAttributeValue(null, "text");
                if (text == null) text = xp.nextText();
                if (category == null) category = text;
            } else if ("pubDate".equals(tag)) {
                // pubDate is stored in created as written, not parsed.
                String text = xp.nextText();
                if (created == null) created = text;
            }
        }
    }
}
