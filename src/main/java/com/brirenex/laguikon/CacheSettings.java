/*
 * Both switches are fixed at true, so every check against them takes the enabled branch.
 */
package com.brirenex.laguikon;

/*
    The offline cache settings: downloaded files are kept, and queued items are downloaded on
    their own. The app has no screen to change them.
*/

public class CacheSettings {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownload() {
        return true;
    }
}
