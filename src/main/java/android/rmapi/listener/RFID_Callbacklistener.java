package android.rmapi.listener;

/** Receives each tag of an inventory, and its end. */
public interface RFID_Callbacklistener {
    void rfid_Callback(boolean success, String result);
}
