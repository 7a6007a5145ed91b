package com.velnonex.ibis.utils.scheduler;

import java.util.Properties;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The server's system scheduler (in memory Quartz scheduler of its own) for the jobs of the server
 * components, e.g. the garbage collection of the caches and the observers.
 */
public class IBISScheduler {

  private final Scheduler scheduler;

  public IBISScheduler() {
    Properties props = new Properties();
    props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "IBISSystemScheduler");
    props.setProperty("org.quartz.threadPool.threadCount", "5");
    props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
    try {
      scheduler = new StdSchedulerFactory(props).getScheduler();
    } catch (SchedulerException ex) {
      throw new IllegalStateException("Cannot create the system scheduler", ex);
    }
  }

  public void start() throws SchedulerException {
    scheduler.start();
  }

  public void shutdown() throws SchedulerException {
    scheduler.shutdown();
  }

  public boolean isShutdown() throws SchedulerException {
    return scheduler.isShutdown();
  }

  public boolean checkExists(JobKey key) throws SchedulerException {
    return scheduler.checkExists(key);
  }

  /** @return whether the job is executing now */
  public boolean checkRunning(JobKey key) throws SchedulerException {
    for (JobExecutionContext context : scheduler.getCurrentlyExecutingJobs()) {
      if (key.equals(context.getJobDetail().getKey())) {
        return true;
      }
    }
    return false;
  }

  /** stores the job (without trigger) unless a job with its key is stored */
  public void addIfAbsent(JobDetail jobDetail) throws SchedulerException {
    if (!scheduler.checkExists(jobDetail.getKey())) {
      scheduler.addJob(jobDetail, false, true);
    }
  }

  public void triggerJob(JobKey key) throws SchedulerException {
    scheduler.triggerJob(key);
  }

  public boolean interrupt(JobKey key) throws SchedulerException {
    return scheduler.interrupt(key);
  }
}
