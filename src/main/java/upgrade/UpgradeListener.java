package upgrade;

/** Hears from an Upgrader: what to send to the module, how far it is, and how it ended. */
public interface UpgradeListener {
    void onSend(byte[] data);

    void onProgress(int currentSent, int total);

    void onSuccess();

    void onFailure(String reason);
}
