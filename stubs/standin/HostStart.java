/*
 * Stand-in for the host's start: reads the host settings, configures log4j from
 * CONFROOT/log4jconf.txt and has a Quartz scheduler run PopJob every
 * PROTOCOL_OBJECT_PUSHER_INTERVAL seconds.
 */
package standin;

import de.his.tools.GlobalConfiguration;
import de.melsabex.PopJob;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class HostStart {
    public static void main(final String[] args) throws Exception {
        final Properties props = GlobalConfiguration.getRPropDispatch();
        PropertyConfigurator.configure(props.getProperty("CONFROOT") + "log4jconf.txt");
        final int interval = Integer.parseInt(props.getProperty("PROTOCOL_OBJECT_PUSHER_INTERVAL"));
        final Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.scheduleJob(
            JobBuilder.newJob(PopJob.class).withIdentity("protocolObjectPusher").build(),
            TriggerBuilder.newTrigger().startNow()
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(interval)).build());
        scheduler.start();
    }
}
