// Stand-in for the IDE's io.toro.coder.job runner: runs coder jobs as Eclipse background Jobs.
package io.toro.coder.job;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public final class CoderJobRunner {
	private static final CoderJobRunner INSTANCE = new CoderJobRunner();

	private CoderJobRunner() {
	}

	public static CoderJobRunner getInstance() {
		return INSTANCE;
	}

	public Executor getExecutor() {
		return ForkJoinPool.commonPool();
	}

	public void runJob(String name, CoderJob<?> job) {
		runJob(name, job, true);
	}

	/** user: whether the job shows in the progress UI as the user's own. */
	public void runJob(String name, CoderJob<?> job, boolean user) {
		if (job instanceof AbstractCoderJob) {
			((AbstractCoderJob<?>) job).setName(name);
		}
		Job eclipseJob = Job.create(name, job::run);
		eclipseJob.setRule(job.getSchedulingRule());
		eclipseJob.setUser(user);
		eclipseJob.schedule();
	}

	/** Waits for the future, polling every interval ms, and cancels it when the monitor is cancelled. */
	public void checkMonitorCanceled(IProgressMonitor monitor, CompletableFuture<?> future, long interval) {
		while (!future.isDone()) {
			if (monitor.isCanceled()) {
				future.cancel(true);
				return;
			}
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
