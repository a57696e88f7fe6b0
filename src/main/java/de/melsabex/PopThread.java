/*
 * Runnable that performs one push cycle for a single target: it asks the record service for the
 * last protid sent, queries the changes after it, calls the web service for each row (or for one
 * row per collapsing key), and records the highest protid sent. setConfig must be called before
 * run, because it creates the query and web-service objects from the target config. Exceptions
 * from any step are passed to recordFailure instead of leaving run, so the executor never sees
 * them.
 */
package de.melsabex;

import de.melsabex.PopQueryService.QueryResult;
import de.melsabex.PopQueryService.QueryResults;
import de.melsabex.impl.PopQueryServiceHISImpl;
import de.melsabex.impl.PopWebserviceImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PopThread implements Runnable {
    private static final Logger logger = Logger.getLogger(PopThread.class);	

    private final LastResultRecordService recordService;
    /**
     * Set only by setConfig; run dereferences it at once.
     */
    private PopConfig.PopTargetConfig targetConfig;
    private PopWebservice popWebservice;
    private PopQueryService popQueryService;

    private void callWebservice(final QueryResult result) throws PopWebservice.WebServiceInvokationException {
        popWebservice.callWebservice(result); 
    }

    public PopThread(final LastResultRecordService recordService) {
        this.recordService = recordService;
    }

    public void setConfig(final PopConfig.PopTargetConfig targetConfig) {
        this.targetConfig = targetConfig;
        popQueryService = new PopQueryServiceHISImpl(targetConfig.getDbconnectionName());
        popWebservice = new PopWebserviceImpl(targetConfig);
    }

    public void run() {
        logger.debug("");
        logger.debug("");
        logger.debug("");
        logger.debug("Starting ProtocolObjectPusher thread for target '"
            + targetConfig.getTargetId() + "'...");

        try {
            // The primitive value is boxed when passed on, so it is never null and the query is
            // always limited by protid rather than asking for all changes.
            final long sinceProtentryProtid = recordService.getLastProtentryProtidSent();
            final QueryResults results = popQueryService.queryChangesSince(sinceProtentryProtid);
            final Long lastProtentryProtid =
                pushResultsAndGetLastProtentryProtidSent(results);
            // Null means nothing was returned, and the stored value is then left unchanged.
            if (null != lastProtentryProtid) {
                recordService.recordSuccess(lastProtentryProtid);
            }
        } catch (final PopWebservice.WebServiceInvokationException e) {
            recordService.recordFailure(e);
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            recordService.recordFailure(e);
        }
        logger.debug("...ProtocolObjectPusher thread for target '"
            + targetConfig.getTargetId() + "' finished.");
        logger.debug("");
        logger.debug("");
        logger.debug("");
    }

    /**
     * Returns the largest protid among the rows actually sent, or null when there were no rows.
     * With rows 10, 12, 11 and collapsing off, every row is sent in query order and 12 is
     * returned.
     */
    private Long pushResultsAndGetLastProtentryProtidSent(final QueryResults results)
        throws PopWebservice.WebServiceInvokationException {

        if (null == results || results.size() == 0) {
            logger.debug("Nothing to send.");
            return null;
        }

        logger.debug("Query returned " + results.size() + " rows.");
        // -1 only seeds the maximum; a non-empty result always sends at least one row and so
        // replaces it.
        long lastProtentryProtid = -1;
        final Map<String, QueryResult> collapsedResults = new HashMap<String, QueryResult>();
        for (final QueryResult result : results) {
            logger.debug("Current row: " + result);

            if (!targetConfig.getCollapseNotifications()) {
                logger.debug("collapseNotifications is not set. WebService will"
                    + " be invoked immediately.");
                callWebservice(result);
                final long protid = Long.parseLong(result.getValue(QueryResult.Column.PROTENTRY_PROTID));
                lastProtentryProtid = Math.max(lastProtentryProtid, protid);
            } else {
                if (logger.isDebugEnabled()) {
                    final QueryResult existingResult = collapsedResults.get(result.getCollapsingKey());
                    if (null != existingResult) {
                        logger.debug("Existing row " + existingResult
                            + " will be overwriten with " + result 
                            + " (collapseNotifications is set)");
                    }
                }
                // A later row with the same key replaces the earlier one, so only the last row per
                // key in query order is sent. Example: if rows with protid 5 and 8 share a key,
                // only row 8 is sent, and 5 never enters the maximum.
                collapsedResults.put(result.getCollapsingKey(), result);
                logger.debug("collapseNotifications is set. WebService invokation will be"
                    + " postponed until all results have been processed.");
            }
        }
        if (targetConfig.getCollapseNotifications()) {
            logger.debug("collapseNotifications is set. Invoking WebService for"
                + " the collapsed notifications...");
            // Values come out in HashMap order, so collapsed notifications are not sent in query
            // order; the returned maximum does not depend on that order.
            for (final QueryResult result : collapsedResults.values()) {
                callWebservice(result);
                final long protid = Long.parseLong(result.getValue(QueryResult.Column.PROTENTRY_PROTID));
                lastProtentryProtid = Math.max(lastProtentryProtid, protid);
            }
            logger.debug("...Finished invoking WebService for the collapsed"
                + " notifications.");
        }

        return lastProtentryProtid;
    }
}
