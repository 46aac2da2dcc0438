/*
 * Holds the listener numbers and song title from a Shoutcast status page and parses them out of
 * the page's HTML. A single shared empty instance stands for "no status".
 */
package com.brirenex.laguikon;

/** The status a Shoutcast v1 server shows on its /7.html page. */
public class ShoutcastInfo {
    /**
     * All counts are zero and the title is empty, so screens can show it without null checks.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The shared "no status" marker the screens compare by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Parses "current,status,peak,max,unique,bitrate,title" in the page body; null if it is not such a page. */
    static ShoutcastInfo parse(String page) {
        // Tags are searched in a lower-cased copy so that <BODY> matches too; the indexes are then
        // applied to the original so the title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) return null;
        // The limit of 7 keeps any commas in the song title inside the last part, e.g.
        // "3,1,5,32,4,128,Artist, Song" gives the title "Artist, Song".
        String[] parts = page.substring(start + 6, end).split(",", 7);
        if (parts.length < 7) return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // A single non-numeric field rejects the whole page rather than leaving a partial
            // result.
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.online = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as sent, untrimmed.
        info.songTitle = parts[6];
        return info;
    }
}
