// Stand-in for the IDE's io.toro.coder.job.ui builder: a job whose work runs in the background and
// whose onComplete / onError callbacks run in the UI thread (unless its control is gone by then).
package io.toro.coder.job.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure2;

import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;

/**
 * createJob hands the new builder to init for setup. run and runSync wrap the work in an
 * AbstractCoderJob under the set rule. In runSync the callbacks go through syncExec, so they
 * finish before the job does; in run they go through asyncExec, and onCancel always does. Without
 * onError, the default error handling applies.
 */
public class CoderUIJobBuilder<T> {
	private final String name;
	private Control control;
	private ISchedulingRule rule;
	private Procedure2<? super IProgressMonitor, ? super T> onComplete;
	private Procedure2<? super IProgressMonitor, ? super Throwable> onError;
	private Procedure1<? super IProgressMonitor> onCancel;

	private CoderUIJobBuilder(String name) {
		this.name = name;
	}

	public static <T> CoderUIJobBuilder<T> createJob(String name, Procedure1<? super CoderUIJobBuilder<T>> init) {
		CoderUIJobBuilder<T> builder = new CoderUIJobBuilder<>(name);
		init.apply(builder);
		return builder;
	}

	public CoderUIJobBuilder<T> setControl(Control control) {
		this.control = control;
		return this;
	}

	public CoderUIJobBuilder<T> setRule(ISchedulingRule rule) {
		this.rule = rule;
		return this;
	}

	public CoderUIJobBuilder<T> onComplete(Procedure2<? super IProgressMonitor, ? super T> onComplete) {
		this.onComplete = onComplete;
		return this;
	}

	public CoderUIJobBuilder<T> onError(Procedure2<? super IProgressMonitor, ? super Throwable> onError) {
		this.onError = onError;
		return this;
	}

	public CoderUIJobBuilder<T> onCancel(Procedure1<? super IProgressMonitor> onCancel) {
		this.onCancel = onCancel;
		return this;
	}

	/** Runs the work in a background job. */
	public <R extends T> CoderJob<R> run(Function1<? super IProgressMonitor, ? extends R> work) {
		CoderJob<R> job = job(work, false);
		CoderJobRunner.getInstance().runJob(name, job);
		return job;
	}

	/** Runs the work under a progress dialog and returns when it and its callback are done. */
	public <R extends T> CoderJob<R> runSync(Function1<? super IProgressMonitor, ? extends R> work) {
		CoderJob<R> job = job(work, true);
		CoderUIJobRunner.getInstance().runUIJob(name, control == null ? null : control.getShell(), job, true);
		return job;
	}

	private <R extends T> CoderJob<R> job(Function1<? super IProgressMonitor, ? extends R> work, boolean sync) {
		AbstractCoderJob<R> job = new AbstractCoderJob<R>() {
			@Override
			public R executeJob(IProgressMonitor monitor) {
				return work.apply(monitor);
			}

			@Override
			public void jobCompleted(IProgressMonitor monitor, R result) {
				inUI(sync, () -> {
					if (onComplete != null) {
						onComplete.apply(monitor, result);
					}
				});
			}

			@Override
			public void jobCancelled(IProgressMonitor monitor) {
				super.jobCancelled(monitor);
				if (onCancel != null) {
					inUI(false, () -> onCancel.apply(monitor));
				}
			}

			@Override
			public R handleException(IProgressMonitor monitor, Throwable exception) {
				if (onError == null) {
					return super.handleException(monitor, exception);
				}
				inUI(sync, () -> onError.apply(monitor, exception));
				return null;
			}
		};
		job.setSchedulingRule(rule);
		return job;
	}

	private void inUI(boolean sync, Runnable runnable) {
		Display display = control != null && !control.isDisposed() ? control.getDisplay() : Display.getDefault();
		Runnable guarded = () -> {
			if (control == null || !control.isDisposed()) {
				runnable.run();
			}
		};
		if (sync) {
			display.syncExec(guarded);
		} else {
			display.asyncExec(guarded);
		}
	}
}
