package com.meldara.communication;

import android.content.DialogInterface;

class NetworkConnect$1 implements DialogInterface.OnCancelListener {
    final NetworkConnect connect;

    NetworkConnect$1(NetworkConnect connect) {
        this.connect = connect;
    }

    public void onCancel(DialogInterface dialog) {
        connect.stop();
    }
}
