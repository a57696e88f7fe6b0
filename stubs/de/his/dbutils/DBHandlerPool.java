/*
 * Stand-in for the host's database pool: hands out a DBHandler on a new JDBC connection for a
 * logical connection name, whose settings NAME.JDBC_URL, NAME.JDBC_USER and NAME.JDBC_PASSWORD
 * stand in the host's settings, and closes it when it is freed.
 */
package de.his.dbutils;

import de.his.tools.GlobalConfiguration;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBHandlerPool {
    public DBHandler getDBHandler(final String logicalDBName, final String scheme) {
        final Properties props = GlobalConfiguration.getRPropDispatch();
        try {
            return new DBHandler(logicalDBName, DriverManager.getConnection(
                props.getProperty(logicalDBName + ".JDBC_URL"),
                props.getProperty(logicalDBName + ".JDBC_USER"),
                props.getProperty(logicalDBName + ".JDBC_PASSWORD")));
        } catch (final SQLException e) {
            throw new IllegalStateException("No connection for '" + logicalDBName + "': " + e.getMessage(), e);
        }
    }

    public void freeDBHandler(final DBHandler dbh) {
        dbh.close();
    }
}
