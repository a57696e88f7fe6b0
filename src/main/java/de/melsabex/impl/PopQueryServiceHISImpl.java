/*
 * Runs change queries against the 'prot' database and turns each row into a QueryResult. Both
 * public queries get their SQL from PopQueryService and pass it to one helper, which borrows a
 * handler, maps each row by column position and releases the handler in its finally block.
 */
package de.melsabex.impl;

import de.melsabex.DBHandlerService;
import de.melsabex.PopQueryService;
import de.his.dbutils.DBHandler;

import org.apache.log4j.Logger;

public class PopQueryServiceHISImpl extends PopQueryService {
	private static final Logger logger = Logger.getLogger(PopQueryServiceHISImpl.class);
	
	private final DBHandlerService dbhs;

	public PopQueryServiceHISImpl(final String dbConnectionName) {
		this.dbhs = new HisDBHandlerService(dbConnectionName);
	}
	
	@Override
	public QueryResults queryAllChanges() {
		logger.debug("Querying for all changes logged in the 'prot' database");
		return query(PopQueryService.getBaseQuery());
	}

	@Override
	public QueryResults queryChangesSince(final Long sinceProtentryProtid) {
		logger.debug("Querying for changes logged in the 'prot' database since entry " + sinceProtentryProtid);
		return query(PopQueryService.getQueryForChangesSince(sinceProtentryProtid));
	}
		
	private QueryResults query(final String sql) {
		logger.debug("Query to execute: " + sql);
		final QueryResults results = new QueryResults();
		// Starts as null so the finally block can release it even when borrowing throws, since
		// freeDBHandler skips null.
		DBHandler dbh = null;		
		try {
			dbh = dbhs.getDBHandler();
			String [][] sqlResultTable = dbh.getData(sql);
			logger.debug("Found " + sqlResultTable.length + " changes logged in the 'prot' database.");
			// Columns are picked by the ordinal of QueryResult.Column, so the query's select list
			// must keep that enum's order.
			for (String [] sqlResultRow : sqlResultTable) {
				results.put(new QueryResult(
						sqlResultRow[QueryResult.Column.PROTENTRY_PROTID.ordinal()],
						sqlResultRow[QueryResult.Column.PROTENTRY_ZEITSTEMPEL.ordinal()],
						sqlResultRow[QueryResult.Column.PROTENTRY_ACTIONSUPPL.ordinal()],
						sqlResultRow[QueryResult.Column.PROTENTRY_ACTION.ordinal()],
						sqlResultRow[QueryResult.Column.PROTOBJS_TABELLE.ordinal()],
						sqlResultRow[QueryResult.Column.PROTOBJS_TABPK.ordinal()],
						sqlResultRow[QueryResult.Column.PROTOBJS_PROTOBJSID.ordinal()]
				));
			}
		} catch (final Exception e) {
			// On any failure the rows gathered so far are returned, possibly none, instead of an
			// exception.
			logger.error(e.getMessage(), e);
			return results;
		} finally {
			dbhs.freeDBHandler(dbh);
		}
		
		return results;
	}	// query(final String sql)
}
