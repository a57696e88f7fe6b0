package de.melsabex.impl;

import de.melsabex.LastResultRecordService;

import org.apache.log4j.Logger;

/**
 * A very simple implementation of the LastResultRecordService.
 * The information about the last PopQueryService.QueryResult sent is stored in a
 * member variable and is lost together with this instance.
 */
public class SimpleLastResultRecordService implements LastResultRecordService {

	private static final Logger logger = Logger.getLogger(SimpleLastResultRecordService.class);
	
	/**
	 * Stays -1 until the first recordSuccess. The value lives only in this instance, so a restart
	 * loses it.
	 */
	private long lastProtentryProtidSent = -1L;

	public SimpleLastResultRecordService() {
	}
	
	@Override
	public void recordSuccess(final long protentryProtid) {
		lastProtentryProtidSent = protentryProtid;
		logger.debug("Logged success until " + protentryProtid);
	}

	@Override
	public void recordFailure(final Throwable e) {
		// A failure leaves the recorded id unchanged, so the next read still returns the last
		// success.
		logger.debug("Logged failure " + e.getMessage());
	}

	@Override
	public long getLastProtentryProtidSent() {
		return lastProtentryProtidSent;
	}
}
