/*
 * Reads the title, album, artist and year tags with MediaMetadataRetriever, from either an asset
 * descriptor or a path or URL string. Whatever it cannot read stays null, and the call itself
 * never throws a runtime failure.
 */
package com.brirenex.laguikon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Tags of a sound file; a field is null when the file has no such tag or cannot be read. */
public class TrackInfo {
    public String title;
    public String album;
    public String artist;
    public String year;

    /** Reads the tags of an AssetFileDescriptor (closed after) or of a path or url. */
    static TrackInfo read(Object source) {
        TrackInfo info = new TrackInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                // Assets live inside the package file, so the retriever gets the shared descriptor
                // plus the asset's offset and length instead of a path.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                // Any other source must be a String; another type throws ClassCastException, which
                // the catch below absorbs, leaving all fields null.
                retriever.setDataSource((String) source);
            }
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // The retriever is released and a descriptor closed on every path, so callers must
                // not reuse a descriptor they pass in.
                retriever.release();
                if (source instanceof AssetFileDescriptor) ((AssetFileDescriptor) source).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }
}
