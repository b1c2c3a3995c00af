/* Stand-in for videocache (com.danikula.videocache): only the members this project calls. */
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
