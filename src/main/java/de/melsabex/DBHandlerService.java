/*
 * Contract for obtaining a DBHandler and handing it back once the caller is done with it.
 */
package de.melsabex;

import de.his.dbutils.DBHandler;

public interface DBHandlerService {
    public DBHandler getDBHandler();

    public void freeDBHandler(DBHandler conn);
}
