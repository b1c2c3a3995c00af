/* Stand-in for videocache (com.danikula.videocache): only the members this project calls. */
package com.danikula.videocache.strategy;

/** Whether a played track is kept in the cache (With) or only streamed (WithOut). */
public enum Strategy {
    With, WithOut
}
