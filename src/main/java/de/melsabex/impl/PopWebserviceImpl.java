/*
 * Sends one change record to a configured SOAP endpoint through an Axis2 client. Each call builds
 * a new client with the target's endpoint and optional action, adds the configured header if there
 * is one, and builds the body from the record. JDOM elements from the config become Axiom elements
 * by serialising and reparsing them. The reply is only logged; Axis faults and XML parse errors
 * are rethrown as WebServiceInvokationException, and the transport is cleaned up afterwards.
 */
package de.melsabex.impl;

import de.melsabex.PopConfig;
import de.melsabex.PopQueryService;
import de.melsabex.PopWebservice;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class PopWebserviceImpl implements PopWebservice {
	private static final Logger logger = Logger.getLogger(PopWebserviceImpl.class);
	
	private final PopConfig.PopTargetConfig popTargetConfig;
	
    private static OMElement toOMElement(final Element jdomElement, final String uri, final String prefix) throws XMLStreamException {
    	// A null element yields null rather than an exception.
    	if (null == jdomElement) {
    		return null;
    	}
    	            
        // The JDOM tree is written out as UTF-8 XML text and parsed back with StAX, giving an
        // Axiom element with the same content.
        final ByteArrayInputStream xmlStream = new ByteArrayInputStream(
                new XMLOutputter().outputString(jdomElement).getBytes(StandardCharsets.UTF_8));
        final StAXBuilder builder = new StAXOMBuilder(xmlStream);
        final OMElement contentElement = builder.getDocumentElement();
    	final OMFactory fac = OMAbstractFactory.getOMFactory();
    	
        // The namespace is replaced only when both uri and prefix are given; otherwise the element
        // keeps the namespace it was serialised with.
        if (null != uri && null != prefix) {
        	final OMNamespace omNs = fac.createOMNamespace(uri, prefix);
    		contentElement.setNamespace(omNs);
        }
        
        return contentElement;
    }   // toOMElement(Element jdomElement)

    public PopWebserviceImpl(final PopConfig.PopTargetConfig popTargetConfig) {
    	this.popTargetConfig = popTargetConfig;
	}
	
	@Override
	public void callWebservice(final PopQueryService.QueryResult result) throws WebServiceInvokationException {
        // Declared outside the try so the finally block can clean up the transport of any client
        // that was created.
        ServiceClient client = null;
        try {
            client = new ServiceClient();
    		final Options opts = new Options();
    		opts.setTo(new EndpointReference(popTargetConfig.getEndpoint()));
            logger.debug("Webservice endpoint: " + popTargetConfig.getEndpoint());

            // A blank or whitespace-only action counts as absent, so no SOAP action is set.
            if (null != popTargetConfig.getAction() && popTargetConfig.getAction().trim().length() > 0) {
                opts.setAction(popTargetConfig.getAction());
                logger.debug("Webservice action: " + popTargetConfig.getAction());
            }
    	    client.setOptions(opts);

    	    if (null != popTargetConfig.getHeader()) {
                final OMElement header = toOMElement(
                		popTargetConfig.getHeader(),
                		popTargetConfig.getHeaderUri(),
                		popTargetConfig.getHeaderPrefix());
                client.addHeader(header);
                logger.debug("Webservice SOAPHeader: " + header);
    		}

    		final OMElement body = toOMElement(
    				popTargetConfig.getInstantiatedBody(result),
    				popTargetConfig.getBodyUri(),
    				popTargetConfig.getBodyPrefix());
    	    logger.debug("Webservice SOAPBody: " + body);
    	    
    		// The call waits for the reply, which is only logged and not returned to the caller.
    		final OMElement res = client.sendReceive(body);  
            logger.debug("Webservice result: " + res);
    	} catch (final AxisFault e) {		
    		logger.error(String.format(
    				"WS invokation failed: %s; AxisFaultCode: %s; AxisFaultDetail: %s",
    				e.getMessage(), e.getFaultCodeElement(), e.getFaultDetailElement()), e);
    		throw new WebServiceInvokationException(e);
    	} catch (final XMLStreamException e) {
            logger.error("WS invokation failed: " + e.getMessage(), e);
            throw new WebServiceInvokationException(e);
		} finally {
            // A cleanup failure is also thrown as WebServiceInvokationException and replaces any
            // exception already leaving the try block.
            if (null != client) {
                try {
                    client.cleanupTransport();
                } catch (final AxisFault e) {
                    throw new WebServiceInvokationException(e);
                }
            }
		}
	}
}
