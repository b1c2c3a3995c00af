package com.calnovo.epg.model.target;

/**
 * A tile that shows one of the app's own functions, by its id.
 */
public class TargetSelfApp {
    public String selfAppID;
}
