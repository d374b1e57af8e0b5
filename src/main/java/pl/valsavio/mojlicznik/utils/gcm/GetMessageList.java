package pl.valsavio.mojlicznik.utils.gcm;

/**
 * Asks the main screen to fetch the messages newer than millis. fromGcm is true when a push
 * message triggered the request; the push stub endpoint is then not called again.
 */
public class GetMessageList {
    /**
     * Epoch milliseconds; 0 when no newest time has been kept yet.
     */
    private final long millis;
    /**
     * Both fields are final, so a posted request cannot change while bus listeners read it.
     */
    private final boolean fromGcm;

    public GetMessageList(long millis, boolean fromGcm) {
        this.millis = millis;
        this.fromGcm = fromGcm;
    }

    public long getMillis() {
        return millis;
    }

    public boolean isFromGcm() {
        return fromGcm;
    }
}
