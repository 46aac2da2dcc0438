package com.brirenex.laguikon;

/*
    The offline cache settings: whether downloaded files are kept, and whether queued items are
    downloaded on their own.
*/

public class CacheSettings {

    static boolean cacheEnabled = true;
    static boolean autoDownload = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownload() {
        return autoDownload;
    }
}
