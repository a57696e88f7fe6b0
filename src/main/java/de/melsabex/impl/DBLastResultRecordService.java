package de.melsabex.impl;

import de.melsabex.LastResultRecordService;
import de.his.dbutils.DBHandler;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is a LastResultRecordService using DB tables for persisting the last
 * entry sent successfully.
 * In contrast to the SimpleLastResultRecordService here we're able to survive a
 * restart of the node the web service is running on.
 */
public class DBLastResultRecordService implements LastResultRecordService {

	private static final Logger logger = Logger.getLogger(DBLastResultRecordService.class);
	
	private final HisDBHandlerService dbhs;
	
	private final String targetId;

	// Doubles single quotes so the value can be embedded in an SQL string literal.
	private static String quoteSql(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * The positional indexes tie %1$s to the quoted targetId and %2$d to the entry id, so the
	 * argument order need not follow their order in the text.
	 */
	private static String getSqlUpdateStatement(final String targetId, final long protentryProtid) {
		return String.format(
				"UPDATE targetlastentrysent\n" +
				"SET lastentryid=%2$d\n" +
				"WHERE targetid='%1$s';",
				quoteSql(targetId), protentryProtid);
	}
	
	private static String getSqlInsertStatement(final String targetId, final long protentryProtid) {
        return String.format(
				"INSERT INTO targetlastentrysent(targetid, lastentryid)\n" +
				"VALUES ('%s', %d);",
				quoteSql(targetId), protentryProtid);
	}
	
	private static String getSqlSelectStatement(final String targetId) {
		return String.format(
				"SELECT lastentryid\n" +
				"FROM targetlastentrysent\n" +
				"WHERE targetid='%s';",
                quoteSql(targetId));
	}
	
	/**
	 * Seeds a row with lastentryid 0 for this target, so a new target reads back 0 rather than -1.
	 * If the row already exists the INSERT is expected to fail. A failing insert is only logged
	 * and never ends construction with an exception.
	 */
	public DBLastResultRecordService(final String targetId, final String dbConnectionName) {
		this.dbhs = new HisDBHandlerService(dbConnectionName);
		this.targetId = targetId;
		final DBHandler dbh = dbhs.getDBHandler();
		// We're gonna set de.his.dbutils logger level to Level.FATAL temporarily, because
		// otherwise the error message in case the INSERT fails is printed.
		// We're restoring the original log level in the finally() block below.
		final String HIS_LOGGER_NAME = "de.his.dbutils";
		// Saved before silencing so the finally block can restore it on every path, including when
		// the insert throws.
		final Level dbutilsLoggerLevel = Logger.getLogger(HIS_LOGGER_NAME).getLevel();
		logger.trace("Pushing " + HIS_LOGGER_NAME + " log level before setting Level.FATAL: " + dbutilsLoggerLevel);
		try {
			Logger.getLogger(HIS_LOGGER_NAME).setLevel(Level.FATAL);
			final int result = dbh.execUpdate(getSqlInsertStatement(targetId, 0));
			if (result != -1) {
                logger.debug("LastResultRecordService initialized for " + targetId);
			} else {
                logger.debug("Couldn't initialize LastResultRecordService for '" + targetId + "'. (Target already initialized?)");
			}
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
			return;
		} finally {
			Logger.getLogger(HIS_LOGGER_NAME).setLevel(dbutilsLoggerLevel);
			logger.trace(HIS_LOGGER_NAME + " log level " + dbutilsLoggerLevel + " restored.");
			// Runs on every path, including the early return in the catch, so the pooled handler
			// is always given back.
			dbhs.freeDBHandler(dbh);
		}
	}
	
	@Override
	public void recordSuccess(final long protentryProtid) {
		final DBHandler dbh = dbhs.getDBHandler();
		try {
			// Only updates. Without the row seeded by the constructor, no row matches and nothing
			// is stored.
			final int result = dbh.execUpdate(getSqlUpdateStatement(targetId, protentryProtid));
			if (result != -1) {
	            logger.debug("Logged success until entry " + protentryProtid);
			}
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
			return;
		} finally {
			dbhs.freeDBHandler(dbh);
		}
	}

	@Override
	public void recordFailure(final Throwable e) {
		// A failure is only logged. The stored last entry id stays as it was.
		logger.debug("Logged failure " + e.getMessage());
	}

	@Override
	public long getLastProtentryProtidSent() {
		// Stays -1 when the query throws, returns no rows or returns a non-numeric value. This
		// matches the initial value in SimpleLastResultRecordService.
		long lastProtentryProtidSent = -1L;
		final DBHandler dbh = dbhs.getDBHandler();
		try {
			final String [][] results = dbh.getData(getSqlSelectStatement(targetId));
			try {
				// Reads only the first column of the first row. Any further rows for the same
				// targetid are ignored.
				lastProtentryProtidSent = Long.parseLong(results[0][0]);
			} catch (final Exception e) {
				// Rewrapped to add targetId to the message. The outer catch logs it and returns
				// -1.
				throw new Exception(
						"Error retrieving last protentry.protid sent for targetId "
						+ targetId + ": " + e.getMessage(), e);
			}
		} catch (final Exception e) {
			logger.error(e.getMessage(), e);
			return lastProtentryProtidSent;
		} finally {
			dbhs.freeDBHandler(dbh);
		}
			
		return lastProtentryProtidSent;
	}

}
