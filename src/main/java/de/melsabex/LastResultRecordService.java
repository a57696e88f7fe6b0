package de.melsabex;

/**
 * Manages last results record from queries executed from the POP.
 */
public interface LastResultRecordService {
    /**
     * Set last {@code protentry.protid} that was successfully processed
     * @param protentryProtid {@code protentry.protid}
     */
    void recordSuccess(long protentryProtid);

    /**
     * Set last failure.
     * @param t Cause of the failure
     */
    void recordFailure(Throwable t);

    /**
     * @return last {@code protentry.protid} that was successfully processed
     */
    long getLastProtentryProtidSent();
}
