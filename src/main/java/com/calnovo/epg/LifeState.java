package com.calnovo.epg;

/**
 * Whether the screen holding the EPG pages is resumed or stopped.
 */
public enum LifeState {
    RESUME,
    STOP
}
