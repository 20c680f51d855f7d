package com.meldara.communication;

/**
 * Every callback carries one int value except onReset, which carries none.
 */
interface DeviceEventListener {
    void onModeChanged(int value);

    void onStatusChanged(int value);

    void onSpeedChanged(int value);

    void onDataReceived(int value);

    void onError(int value);

    void onProgress(int value);

    void onReset();
}
