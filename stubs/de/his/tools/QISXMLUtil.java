/*
 * Stand-in for the host's XML helper: reads config files with JDOM, reads attributes, and tells
 * whether an element is active: it is unless its "spezialmodul" attribute names a module that the
 * comma-separated SPEZIALMODULE setting does not list.
 */
package de.his.tools;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class QISXMLUtil {
    private static final Logger logger = Logger.getLogger(QISXMLUtil.class);

    public static Element getConfElement(final String fileName, final Properties props) {
        try {
            return new SAXBuilder().build(new File(fileName)).getRootElement();
        } catch (final Exception e) {
            logger.error("Cannot read '" + fileName + "': " + e.getMessage());
            return null;
        }
    }

    public static String getAttValue(final Element element, final String name) {
        return element.getAttributeValue(name);
    }

    public static boolean isActive(final Element element) {
        final String module = element.getAttributeValue("spezialmodul");
        if (null == module) {
            return true;
        }
        final String active = GlobalConfiguration.getRPropDispatch().getProperty("SPEZIALMODULE", "");
        return Arrays.asList(active.trim().split("\\s*,\\s*")).contains(module.trim());
    }
}
