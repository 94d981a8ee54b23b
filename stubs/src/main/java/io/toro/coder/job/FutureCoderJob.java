// Stand-in for the IDE's io.toro.coder.job job around a CompletableFuture: cancelling the job cancels it.
package io.toro.coder.job;

import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class FutureCoderJob<T> extends AbstractCoderJob<T> {
	private volatile CompletableFuture<?> future;

	public void setFuture(CompletableFuture<?> future) {
		this.future = future;
	}

	@Override
	public void jobCancelled(IProgressMonitor monitor) {
		super.jobCancelled(monitor);
		if (future != null) {
			future.cancel(true);
		}
	}
}
