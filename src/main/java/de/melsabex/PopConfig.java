/*
 * Reads the XML configuration of push targets. validate checks an element against the bundled XSD,
 * and create turns each active child into a PopTargetConfig stored in a map keyed by its id
 * attribute. Each PopTargetConfig keeps its target element and answers every getter by reading the
 * wsConfig and listenTo children on demand, so nothing is copied out at construction.
 * getInstantiatedBody combines the configured body layout with one QueryResult to build the XML
 * handed to the web service. PopJob calls validate before create, and create does no structural
 * checking of its own.
 */
package de.melsabex;

import de.melsabex.PopQueryService.QueryResult;
import de.melsabex.PopQueryService.QueryResult.Column;
import de.his.tools.QISXMLUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMSource;
import org.xml.sax.SAXException;

public class PopConfig implements Iterable<PopConfig.PopTargetConfig> {
    private static final Logger logger = Logger.getLogger(PopConfig.class);

    /**
     * Name of the XML schema file that defines the format of a protocolObjectPusher.xml file.
     */
    private static final String POP_SCHEMA = "de/melsabex/protocolObjectPusher.xsd";

    /**
     * All configuration children are looked up in this namespace, so elements in any other
     * namespace are not found.
     */
    private static final Namespace POP_NAMESPACE =
       Namespace.getNamespace("http://melsabex.de");

    private static final String ATT_TARGET_ID = "id";

    /**
     * The indentation of these names mirrors their nesting in the XML: endpoint, header, body and
     * action sit inside wsConfig, and each attribute name sits under the element that carries it.
     */
    private static final String ELEM_WS_CONFIG = "wsConfig";
     private static final String ELEM_ENDPOINT = "endpoint";
     private static final String ELEM_HEADER = "header";
        private static final String ATT_HEADER_NAMESPACE_URI = "namespaceURI";
        private static final String ATT_HEADER_PREFIX = "prefix";
     private static final String ELEM_BODY = "body";
        private static final String ATT_BODY_NAMESPACE_URI = "namespaceURI";
        private static final String ATT_BODY_PREFIX = "prefix";
        private static final String ATT_BODY_WRAPPER_ELEMENT_NAME = "wrapperElementName";

        /**
         * Attributes of a per-column child of body, where the child is named after a Column's xml
         * element name, for example protentryAction.
         */
        private static final String ATT_COL_ELEMENT_NAME = "elementName";
        private static final String ATT_COL_SEND = "send"; 
     private static final String ELEM_ACTION = "action";
    private static final String ELEM_LISTEN_TO = "listenTo";
        private static final String ATT_LISTEN_TO_DB_CONNECTION_NAME = "protDbConnectionName";
        private static final String ATT_LISTEN_TO_COLLAPSE_NOTIFICATIONS = "collapseNotifications";


    /**
     * Comparison ignores case, and only y, yes, true, t and on give true, so null, "no", "1" or
     * any typo all yield false.
     */
    public static boolean parseBoolean(final String bool) {
        if (null == bool) {
            return false;
        }
        final String boolLowerCase = bool.toLowerCase();
        return
            "y".equals(boolLowerCase)
            || "yes".equals(boolLowerCase)
            || "true".equals(boolLowerCase)
            || "t".equals(boolLowerCase)
            || "on".equals(boolLowerCase);
    }

    public static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParseException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public ParseException(final String message) {
            super(message);
        }
    }

    /**
     * Compiled on the first validate call and reused by every later call, since it is static.
     */
    private static Validator popValidator;
    public static void validate(final Element targetsElement) throws ParseException {
        if (targetsElement == null) {
            throw new ParseException("No xml element provided.");
        }
        // Resolved on every call, also for the trace message, even when the validator already
        // exists.
        final URL popSchemaURL = PopConfig.class.getClassLoader().getResource(POP_SCHEMA);
        if (null == popValidator) {                
            final SchemaFactory schemaFactory =
                SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            final Schema popSchema;
            // A missing schema resource aborts with ParseException before any compilation is
            // tried.
            if (null == popSchemaURL) {
                throw new ParseException(POP_SCHEMA + " not found!");
            }
            try {
                popSchema = schemaFactory.newSchema(popSchemaURL);
            } catch(final SAXException ex) {
                throw new ParseException(
                    "Cannot compile schema " + POP_SCHEMA
                        + " under " + popSchemaURL + ": " + ex.getMessage(),
                    ex);
            }
            popValidator = popSchema.newValidator();
        }

        // The element is only serialised to text when trace logging is enabled.
        if (logger.isTraceEnabled()) {
            final String xml = new XMLOutputter().outputString(targetsElement); 
            logger.trace("Validating the following xml element against '" + popSchemaURL
                + "':\n" + xml);
        }

        final Source xmlSource = new JDOMSource(targetsElement);
        try {
            // Any validation error, not only SAXException, is logged as a warning and rethrown as
            // ParseException, so callers handle a single exception type.
            popValidator.validate(xmlSource);
        } catch(final Exception ex) {
            logger.warn("POPConfig file invalid: " + ex.getMessage());
            throw new ParseException(ex.getMessage(), ex);
        }
        logger.debug("POPConfig file valid.");
    }

    /**
     * Only children accepted by QISXMLUtil.isActive are added, so inactive targets are absent and
     * getConfigForTarget returns null for them. Children are cast to Element because JDOM's
     * getChildren returns a raw list.
     */
    public static PopConfig create(final Element targetsElement) {
        final PopConfig popConfig = new PopConfig();
        for (final Object targetElement : targetsElement.getChildren()) {
            if (QISXMLUtil.isActive((Element) targetElement)) {
                popConfig.addTarget((Element) targetElement);
            }
        }
        return popConfig;
    }

    /**
     * Keyed by target id; iteration follows HashMap order, not the order of targets in the file.
     */
    private final Map<String, PopTargetConfig> popTargetConfigs
        = new HashMap<String, PopTargetConfig>();

    public Iterator<PopTargetConfig> iterator() {
        return popTargetConfigs.values().iterator();
    }

    /**
     * Returns null for unknown ids and for targets left out by create as inactive.
     */
    public PopTargetConfig getConfigForTarget(final String targetId) {
        return popTargetConfigs.get(targetId);
    }

    private void addTarget(final Element targetElement) {
        final PopTargetConfig popTargetConfig = new PopTargetConfig(targetElement);
        // A later target with the same id replaces the earlier one, so with two targets id="a"
        // only the last one is kept.
        popTargetConfigs.put(popTargetConfig.getTargetId(), popTargetConfig);
    }

    public static class PopTargetConfig {
        private final Element targetElement;
        private final Element wsConfigElement;
        private final Element listenToElement;

        /**
         * Both children are looked up once in the POP namespace. Getters that read wsConfig fail if
         * the target has no wsConfig element.
         */
        public PopTargetConfig(final Element targetElement) {
            this.targetElement = targetElement;
            this.wsConfigElement = targetElement.getChild(ELEM_WS_CONFIG, POP_NAMESPACE);
            this.listenToElement = targetElement.getChild(ELEM_LISTEN_TO, POP_NAMESPACE);
        }

        /**
         * Evaluated on every call; for configs built by create it repeats the check create already
         * made.
         */
        public boolean isActive() {
            return QISXMLUtil.isActive(targetElement);
        }
        
        public String getTargetId() {
            return QISXMLUtil.getAttValue(targetElement, ATT_TARGET_ID);
        }

        public String getEndpoint() {
            return wsConfigElement.getChildText(ELEM_ENDPOINT, POP_NAMESPACE);
        }

        public Element getHeader() {
            return wsConfigElement.getChild(ELEM_HEADER, POP_NAMESPACE);
        }
        
        /**
         * Null when wsConfig has no header child; the header is looked up again on each call, as
         * in getHeaderPrefix.
         */
        public String getHeaderUri() {
            final Element headerElement = wsConfigElement.getChild(ELEM_HEADER, POP_NAMESPACE);
            if (null == headerElement) {
                return null;
            }
            return QISXMLUtil.getAttValue(headerElement, ATT_HEADER_NAMESPACE_URI);
        }

        public String getHeaderPrefix() {
            final Element headerElement = wsConfigElement.getChild(ELEM_HEADER, POP_NAMESPACE);
            if (null == headerElement) {
                return null;
            }
            return QISXMLUtil.getAttValue(headerElement, ATT_HEADER_PREFIX);
        }

        /**
         * Builds a new element on each call. The wrapper is named by the body's wrapperElementName
         * attribute and is placed in the body namespace only when namespaceURI is non-empty; then
         * one child per Column is added in enum declaration order, so protobjsTabelle comes first
         * whenever it is sent.
         */
        public Element getInstantiatedBody(final QueryResult result) {
            final Element configuredBodyElement = wsConfigElement.getChild(ELEM_BODY, POP_NAMESPACE);
            final String configuredBodyName = QISXMLUtil.getAttValue(
                configuredBodyElement, ATT_BODY_WRAPPER_ELEMENT_NAME);
            final Element wsBodyElement;
            if (null == getBodyUri() || 0 == getBodyUri().length()) {
                wsBodyElement = new Element(configuredBodyName);
            } else {
                wsBodyElement = new Element(configuredBodyName, getBodyPrefix(), getBodyUri());
            }

            // For each column, a body child with the column's default name may rename it via
            // elementName and drop it via send. Example: <protentryAction elementName="action"/>
            // yields an <action> child, send="off" on protobjsTabpk leaves that value out, and a
            // column without such a child is sent under its default name.
            for (final Column col : Column.values()) {
                boolean send = true;
                String wsColName = col.getXmlElementName();
                final Element configuredCol =
                    configuredBodyElement.getChild(col.getXmlElementName(), POP_NAMESPACE);
                if (null != configuredCol) {
                    final String configuredWsColName = QISXMLUtil.getAttValue(
                        configuredCol, ATT_COL_ELEMENT_NAME);
                    if (null != configuredWsColName) {
                        wsColName = configuredWsColName;
                    }

                    final String configuredSend = QISXMLUtil.getAttValue(configuredCol, ATT_COL_SEND);
                    if (null != configuredSend) {
                        send = parseBoolean(configuredSend);
                    }
                }
                if (send) {
                    // Column elements are created without a namespace, even when the wrapper has
                    // one.
                    final Element wsCol = new Element(wsColName);
                    wsCol.addContent(result.getValue(col));
                    wsBodyElement.addContent(wsCol);
                }
            }
            return wsBodyElement;
        }

        /**
         * Null when there is no body child; getInstantiatedBody treats null and an empty string
         * alike and builds an unqualified wrapper.
         */
        public String getBodyUri() {
            final Element bodyElement = wsConfigElement.getChild(ELEM_BODY, POP_NAMESPACE);
            if (null == bodyElement) {
                return null;
            }
            return QISXMLUtil.getAttValue(bodyElement, ATT_BODY_NAMESPACE_URI);
        }

        public String getBodyPrefix() {
            final Element bodyElement = wsConfigElement.getChild(ELEM_BODY, POP_NAMESPACE);
            if (null == bodyElement) {
                return null;
            }
            return QISXMLUtil.getAttValue(bodyElement, ATT_BODY_PREFIX);
        }

        /**
         * PopThread passes this name to the query service and PopJob passes it to the last-result
         * record service.
         */
        public String getDbconnectionName() {
            return QISXMLUtil.getAttValue(listenToElement, ATT_LISTEN_TO_DB_CONNECTION_NAME);
        }

        /**
         * An absent attribute parses to false, so collapsing is off unless it is switched on
         * explicitly.
         */
        public boolean getCollapseNotifications() {
            return parseBoolean(
                QISXMLUtil.getAttValue(
                    listenToElement, ATT_LISTEN_TO_COLLAPSE_NOTIFICATIONS));
        }

        public String getAction() {
            return wsConfigElement.getChildText(ELEM_ACTION, POP_NAMESPACE);
        }
    }
}
