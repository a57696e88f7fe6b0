/*
 * Borrows database handlers for one named connection from the global handler pool and hands them
 * back to it, so callers get a handler, use it, then release it in a finally block.
 */
package de.melsabex.impl;

import de.melsabex.DBHandlerService;
import de.his.dbutils.DBHandler;
import de.his.tools.GlobalConfiguration;

import org.apache.log4j.Logger;

public class HisDBHandlerService implements DBHandlerService {
	private static final Logger logger = Logger.getLogger(HisDBHandlerService.class);
	
	private final String dbConnectionName;

	public HisDBHandlerService(final String dbConnectionName) {
		this.dbConnectionName = dbConnectionName;
	}
	
	@Override
	public DBHandler getDBHandler() {
		return GlobalConfiguration.getDBHandlerPool().getDBHandler(dbConnectionName, "*");
	}

	@Override
	public void freeDBHandler(final DBHandler dbh) {
		// A null handler is skipped, so callers may release a handler they never obtained.
		if (null != dbh) {
			logger.debug(String.format("Releasing DBHandler resources DBLogicalName=%s; DBSysName=%s; DBScheme=%s",
					dbh.getLogicalDBName(), dbh.getDBSysName(), dbh.getScheme()));
			GlobalConfiguration.getDBHandlerPool().freeDBHandler(dbh);
		}
	}
}
