/*
 * Quartz job that on each run reloads and validates the push configuration and then schedules one
 * PopThread per active target. Executors live in a static map across runs, one single-threaded
 * executor per target id, so runs for the same target queue behind each other while different
 * targets proceed in parallel. Executors of targets no longer in the configuration are shut down
 * before new work is submitted. A configuration error aborts the whole run with
 * JobExecutionException and submits nothing.
 */
package de.melsabex;

import de.melsabex.impl.DBLastResultRecordService;
import de.his.tools.GlobalConfiguration;
import de.his.tools.QISXMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PopJob implements Job {
    private static final Logger logger = Logger.getLogger(PopJob.class);

    private static final String PROP_CONFROOT = "CONFROOT";
    private static final String PROP_PROTOCOL_OBJECT_PUSHER_CONFFILE = "PROTOCOL_OBJECT_PUSHER_CONFFILE";
    private static final String PROP_SPEZIALMODULE = "SPEZIALMODULE";

    private static final Map<String, PopTargetExecutor> popTargetExecutors
        = new HashMap<String, PopTargetExecutor>();

    public void execute(final JobExecutionContext context) throws JobExecutionException { 
        final Properties initProp = GlobalConfiguration.getRPropDispatch();
        // The two properties are concatenated directly, so CONFROOT must supply any trailing path
        // separator; a missing property appears as the text null in the name.
        final String confFileName = 
            initProp.getProperty(PROP_CONFROOT) + initProp.getProperty(PROP_PROTOCOL_OBJECT_PUSHER_CONFFILE);
        logger.debug("Config file: " + confFileName);
        final Element targetsElement = QISXMLUtil.getConfElement(confFileName, initProp);

        final PopConfig popConfig;
        try {
            logger.trace("Current active " + PROP_SPEZIALMODULE + ": " + initProp.getProperty(PROP_SPEZIALMODULE));
            PopConfig.validate(targetsElement);
            if (logger.isTraceEnabled()) {
                final XMLOutputter xmloutputter = new XMLOutputter();
                logger.trace("Current config:\n" + xmloutputter.outputString(targetsElement)); 
            }

            popConfig = PopConfig.create(targetsElement);
        } catch (final PopConfig.ParseException e) {
            logger.error("Error reading '" + confFileName + "':"
                                    + e.getMessage());
            logger.error("Hint: set log level for logger '" + logger.getName()
                                   + "' to 'trace' to output effective config file.\n"
                                   + "The configuration for the logger properties is set by "
                                   + "default in the file 'conf/log4jconf.txt'.\n"
                                   + "The qisserver extension mechanism is enabled for this "
                                   + "file (that is, you can use an e.g. "
                                   + "'conf/log4jconf_debug.txt' file to override the default "
                                   + "values).");
            throw new JobExecutionException(e);
        }

        // popConfig holds only active targets, so a target that was deactivated also loses its
        // executor here. shutdown lets an already queued PopThread finish but accepts no new
        // tasks.
        Iterator<Map.Entry<String, PopTargetExecutor>> popTargetExecutorsIt =
            popTargetExecutors.entrySet().iterator();

        // Forget executors of targets that are no longer configured
        while (popTargetExecutorsIt.hasNext()) {
            final Map.Entry<String, PopTargetExecutor> pte = popTargetExecutorsIt.next();
            if (null == popConfig.getConfigForTarget(pte.getKey())) {
                popTargetExecutorsIt.remove();
                pte.getValue().es.shutdown();
            }
        }

        for (final PopConfig.PopTargetConfig popTargetConfig : popConfig) {
            if (!popTargetConfig.isActive()) {
                continue;
            }

            final String targetId = popTargetConfig.getTargetId();

            // Reuses the executor from earlier runs and creates one the first time a target id is
            // seen, including after a target was removed and later re-added.
            PopTargetExecutor pte = popTargetExecutors.get(targetId);
            if (null == pte) {
                pte = new PopTargetExecutor();
                popTargetExecutors.put(targetId, pte);
            }

            final String dbConnectionName = popTargetConfig.getDbconnectionName();
            // A new record service and thread are built on every run, so neither carries state
            // from previous runs; the last sent protid is obtained through the record service.
            final LastResultRecordService recordService = 
                new DBLastResultRecordService(targetId, dbConnectionName);
            final PopThread popThread = new PopThread(recordService);
            popThread.setConfig(popTargetConfig);
            pte.submit(popThread);
        }
    }

    private static class PopTargetExecutor {
        /**
         * With a single thread, submissions for this target run strictly one after another in
         * submission order.
         */
        private final ExecutorService es = Executors.newFixedThreadPool(1);

        public PopTargetExecutor()  { }

        public void submit(final PopThread popThread) {
            es.submit(popThread);
        }
    }
}
