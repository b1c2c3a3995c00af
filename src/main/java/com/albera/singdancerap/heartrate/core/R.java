package com.albera.singdancerap.heartrate.core;

public final class R {
    private R() {
    }
}
