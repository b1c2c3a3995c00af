package com.sabinetek.swiss.provide.enums;

/** Stand-in for the sabinetek mic SDK's on/off switch value. */
public enum State {
    OPEN, CLOSE
}
