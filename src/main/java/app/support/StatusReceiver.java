/*
 * ResultReceiver that stores the last result it got and passes it to an optional listener. A
 * result that arrives with no listener set stays stored with received true, so a listener attached
 * later can replay it through isReceived and the getters. reset clears only the flag, not the
 * stored code and data.
 */
package app.support;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class StatusReceiver extends ResultReceiver {

    private boolean received = false;
    private int resultCode;
    private Bundle resultData;

    private ResultListener listener;

    public StatusReceiver(Handler handler) {
        super(handler);
    }

    public void reset() { received = false; }

    public int getResultCode() { return resultCode; }

    public Bundle getResultData() { return resultData; }

    public boolean isReceived() {
        return received;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        received = true;
        this.resultCode = resultCode;
        this.resultData = resultData;
        if (this.listener != null)
            this.listener.onResult(resultCode, resultData);
    }

    public interface ResultListener {
        void onResult(int resultCode, Bundle resultData);
    }
}
