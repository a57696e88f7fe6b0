/*
 * Stand-in for the host's GlobalConfiguration: the host's settings, read once from the properties
 * file that the system property "host.settings" names, and its database pool.
 */
package de.his.tools;

import de.his.dbutils.DBHandlerPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class GlobalConfiguration {
    private static Properties rPropDispatch;
    private static final DBHandlerPool dbHandlerPool = new DBHandlerPool();

    public static synchronized Properties getRPropDispatch() {
        if (null == rPropDispatch) {
            final Properties props = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("host.settings"))) {
                props.load(in);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
            rPropDispatch = props;
        }
        return rPropDispatch;
    }

    public static DBHandlerPool getDBHandlerPool() {
        return dbHandlerPool;
    }
}
