package com.google.ads;

// Stand-in for the AdMob SDK's AdRequest; it does no network call.
public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    /**
     * The device is dropped here, unlike the AdMob SDK, which adds it to the request's test
     * devices.
     */
    public AdRequest addTestDevice(String device) {
        return this;
    }
}
