package android.rmapi.listener;

/** Receives the data of a tag read. */
public interface Read_Callbacklistener {
    void read_Callback(boolean success, String result);
}
