package cn.seldabex.app;

/** Picks how long GameService waits before its next state read. */
public final class SyncPolicy {
    private static final long SHORT_POLL_MS = 800;
    private static final long CHANGED_MS = 250;

    private SyncPolicy() {}

    /**
     * A held long poll is followed at once; one the server answered at once with no new version
     * waits a short poll so a server that does not hold cannot spin the loop. When the server
     * can wait but this read was short, the next read goes out at once so it can be held. Short
     * polls follow a change quickly, and otherwise wait out the rest of the interval after the
     * round trip.
     */
    public static long readDelay(boolean waitSupported, boolean longPoll, long beforeVersion,
                                 long afterVersion, long elapsedMs) {
        boolean changed = afterVersion != beforeVersion;
        if (longPoll) return changed || elapsedMs >= CHANGED_MS ? 0 : SHORT_POLL_MS;
        if (waitSupported) return 0;
        return changed ? CHANGED_MS : Math.max(CHANGED_MS, SHORT_POLL_MS - Math.max(0, elapsedMs));
    }
}
