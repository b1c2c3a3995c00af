package com.ralnenix.karaoke.micmanager.api;

/**
 * Stand-in for the USB karaoke mic service's callback, with the events the app handles: service
 * state, mic mount, mic power and volume, and the mic's own keys.
 */
public interface IKaraokeCallback {
    void onServiceConnected();

    void onServiceError();

    void onMicMount();

    void onMicUnMount();

    void onMicOn();

    void onMicOff();

    void onStart();

    void onHidKey(int keyCode, int action);

    void onEffectData(byte[] data, int length);

    void onMicVolume(int mic, int volume);

    void onMicShake(int value);

    void parseOutGain(int gain);

    void onMicPower(int mic, int power);

    void onMicOpenNum(int count);

    void onMicTipsVoiceEnd();

    void onVoicePress(int state);

    void onToKSong(int state);

    void onKAgain(int state);

    void onKSwitch(int state);

    void onKOriAcc(int state);
}
