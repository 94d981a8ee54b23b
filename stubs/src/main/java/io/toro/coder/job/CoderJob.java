// Stand-in for the IDE's io.toro.coder.job handle of a job run by CoderJobRunner / CoderUIJobRunner.
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

public interface CoderJob<T> {
	/** Runs the job in the calling thread; cancels it when the monitor is cancelled. */
	IStatus run(IProgressMonitor monitor);

	T getResult();

	boolean isCanceled();

	void setCanceled(boolean canceled);

	ISchedulingRule getSchedulingRule();
}
