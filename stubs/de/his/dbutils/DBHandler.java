/*
 * Stand-in for the host's DBHandler over one JDBC connection. getData returns the rows without a
 * header row, SQL NULL as null; execUpdate returns the rows changed, or -1 after logging the error.
 */
package de.his.dbutils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DBHandler {
    private static final Logger logger = Logger.getLogger(DBHandler.class);

    private final String logicalDBName;
    private final Connection connection;

    DBHandler(final String logicalDBName, final Connection connection) {
        this.logicalDBName = logicalDBName;
        this.connection = connection;
    }

    public String[][] getData(final String sql) throws SQLException {
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            final int columns = rs.getMetaData().getColumnCount();
            final List<String[]> rows = new ArrayList<String[]>();
            while (rs.next()) {
                final String[] row = new String[columns];
                for (int i = 0; i < columns; ++i) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
            return rows.toArray(new String[0][]);
        }
    }

    public int execUpdate(final String sql) {
        try (Statement st = connection.createStatement()) {
            return st.executeUpdate(sql);
        } catch (final SQLException e) {
            logger.error("Statement failed: " + e.getMessage() + "\n" + sql);
            return -1;
        }
    }

    public String getLogicalDBName() {
        return logicalDBName;
    }

    public String getDBSysName() {
        try {
            return connection.getMetaData().getDatabaseProductName();
        } catch (final SQLException e) {
            return null;
        }
    }

    public String getScheme() {
        try {
            return connection.getSchema();
        } catch (final SQLException e) {
            return null;
        }
    }

    void close() {
        try {
            connection.close();
        } catch (final SQLException e) {
            logger.warn("Closing failed: " + e.getMessage());
        }
    }
}
