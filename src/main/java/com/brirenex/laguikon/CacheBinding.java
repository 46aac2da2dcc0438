/*
 * Every call is keyed by a track's source uri, covering flag, state and progress updates, lookups
 * of the cached file, and download requests. AudioCacheStatusListener reports the new CacheState
 * of one uri. Only the signatures are declared here; the bound service supplies the behaviour.
 */
package com.brirenex.laguikon;

/*
    What a screen holding a bound AudioCacheService uses of it.
*/

public interface CacheBinding {

    interface AudioCacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState newState);
    }

    void setItemFlag(String fromUri, boolean flag);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setProgress2(String fromUri, int progress);

    void updateItem(String fromUri, int progress, CacheItem.CacheState state);

    CacheItem getItem(String fromUri);

    boolean isItemInCache(String fromUri);

    boolean isDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemFilename(String fromUri);

    String getCacheDirectory();

    boolean requestDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);
}
