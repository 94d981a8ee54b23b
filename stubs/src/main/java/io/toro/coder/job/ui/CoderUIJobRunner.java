// Stand-in for the IDE's io.toro.coder.job.ui runner: runs a coder job under a progress dialog and
// returns when it is done (outside the UI thread, in the calling thread).
package io.toro.coder.job.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;

/**
 * With a UI thread, the job runs forked under a ProgressMonitorDialog over the given or active
 * shell. An interruption marks the job cancelled, and a failure is rethrown as
 * IllegalStateException.
 */
public final class CoderUIJobRunner {
	private static final CoderUIJobRunner INSTANCE = new CoderUIJobRunner();

	private CoderUIJobRunner() {
	}

	public static CoderUIJobRunner getInstance() {
		return INSTANCE;
	}

	public void runUIJob(String name, Shell shell, CoderJob<?> job) {
		runUIJob(name, shell, job, false);
	}

	public void runUIJob(String name, Shell shell, CoderJob<?> job, boolean cancelable) {
		if (job instanceof AbstractCoderJob) {
			((AbstractCoderJob<?>) job).setName(name);
		}
		Display display = Display.getCurrent();
		if (display == null) {
			job.run(new NullProgressMonitor());
			return;
		}
		Shell parent = shell != null ? shell : display.getActiveShell();
		try {
			new ProgressMonitorDialog(parent).run(true, cancelable, monitor -> {
				monitor.beginTask(name, org.eclipse.core.runtime.IProgressMonitor.UNKNOWN);
				job.run(monitor);
				monitor.done();
			});
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (InterruptedException e) {
			job.setCanceled(true);
		}
	}
}
