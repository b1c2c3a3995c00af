package com.sabinetek.swiss.provide;

/** Stand-in for the sabinetek (BLE mic) SDK's setup; the app never initialises that SDK. */
public class SWSDKManager {
    public static boolean initialized() {
        return false;
    }
}
