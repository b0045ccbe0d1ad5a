package android.rmapi.listener;

/** Receives the result of a reader command: success and a text. */
public interface CallbackListener {
    void callback(boolean success, String msg);
}
