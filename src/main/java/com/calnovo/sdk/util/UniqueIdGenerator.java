package com.calnovo.sdk.util;

import java.util.UUID;

/**
 * Ids that do not repeat within or across runs.
 */
public class UniqueIdGenerator {
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
