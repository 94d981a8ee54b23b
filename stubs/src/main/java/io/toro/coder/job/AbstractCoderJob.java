// Stand-in for the IDE's io.toro.coder.job base job: executeJob gives the result; a thrown error goes
// to handleException (whose answer becomes the result), a cancel to jobCancelled, success to
// jobCompleted. A job runs once.
package io.toro.coder.job;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ui.statushandlers.StatusManager;

import io.toro.coder.core.util.ExceptionUtil;

/**
 * Adds to the header's flow: a daemon watcher thread polls the monitor every 100 ms and calls
 * jobCancelled once it is cancelled, and it is interrupted when execute returns. A cancel seen
 * after executeJob returns gives CANCEL_STATUS without jobCompleted, and an error thrown while
 * cancelled counts as a cancel. A handled error still ends in OK_STATUS. A second run waits on the
 * latch, checking its own monitor every 100 ms.
 */
public abstract class AbstractCoderJob<T> implements CoderJob<T> {
	protected String jobName;
	private volatile T result;
	private volatile boolean canceled;
	private ISchedulingRule schedulingRule;
	private final AtomicBoolean started = new AtomicBoolean();
	private final CountDownLatch finished = new CountDownLatch(1);
	private volatile IStatus status;

	public interface SimpleJobBody {
		void run(IProgressMonitor monitor) throws Exception;
	}

	public interface FutureJobBody<T> {
		CompletableFuture<T> run(IProgressMonitor monitor) throws Exception;
	}

	public static CoderJob<Void> createSimpleJob(SimpleJobBody body) {
		return new AbstractCoderJob<Void>() {
			@Override
			public Void executeJob(IProgressMonitor monitor) throws Exception {
				body.run(monitor);
				return null;
			}
		};
	}

	public static <T> CoderJob<T> createFutureJob(FutureJobBody<T> body) {
		return new FutureCoderJob<T>() {
			@Override
			public T executeJob(IProgressMonitor monitor) throws Exception {
				CompletableFuture<T> future = body.run(monitor);
				setFuture(future);
				return future.get();
			}
		};
	}

	public abstract T executeJob(IProgressMonitor monitor) throws Exception;

	/** Reports the error (outside a running platform, as in the tests, on standard error); the answer becomes the job's result. */
	public T handleException(IProgressMonitor monitor, Throwable exception) {
		Throwable cause = exception instanceof ExecutionException && exception.getCause() != null ? exception.getCause() : exception;
		IStatus failure = ExceptionUtil.createMultiStatus(
				(jobName == null ? "The operation" : jobName) + " failed: " + cause.getMessage(), cause);
		if (Platform.isRunning()) {
			StatusManager.getManager().handle(failure, StatusManager.SHOW | StatusManager.LOG);
		} else {
			System.err.println(failure.getMessage());
		}
		return null;
	}

	public void jobCompleted(IProgressMonitor monitor, T result) {
	}

	public void jobCancelled(IProgressMonitor monitor) {
		canceled = true;
	}

	/**
	 * A job runs once: running it again (as a UI runner does to wait for a job already started in
	 * the background) waits for that run and answers its status.
	 */
	@Override
	public IStatus run(IProgressMonitor monitor) {
		if (!started.compareAndSet(false, true)) {
			try {
				while (!finished.await(100, TimeUnit.MILLISECONDS)) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return Status.CANCEL_STATUS;
			}
			return status;
		}
		try {
			status = runOnce(monitor);
			return status;
		} finally {
			finished.countDown();
		}
	}

	private IStatus runOnce(IProgressMonitor monitor) {
		Thread watcher = new Thread(() -> {
			try {
				while (!monitor.isCanceled()) {
					Thread.sleep(100);
				}
				jobCancelled(monitor);
			} catch (InterruptedException e) {
				// the job is over
			}
		}, "cancel watcher");
		watcher.setDaemon(true);
		watcher.start();
		try {
			return execute(monitor);
		} finally {
			watcher.interrupt();
		}
	}

	private IStatus execute(IProgressMonitor monitor) {
		try {
			if (canceled) {
				throw new OperationCanceledException();
			}
			result = executeJob(monitor);
			if (canceled || monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			jobCompleted(monitor, result);
			return Status.OK_STATUS;
		} catch (OperationCanceledException e) {
			if (!canceled) {
				jobCancelled(monitor);
			}
			return Status.CANCEL_STATUS;
		} catch (Throwable e) {
			if (canceled) {
				return Status.CANCEL_STATUS;
			}
			result = handleException(monitor, e);
			return Status.OK_STATUS;
		}
	}

	public void setName(String name) {
		this.jobName = name;
	}

	@Override
	public T getResult() {
		return result;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void setSchedulingRule(ISchedulingRule rule) {
		this.schedulingRule = rule;
	}

	@Override
	public ISchedulingRule getSchedulingRule() {
		return schedulingRule;
	}
}
