// Stand-in for the IDE's io.toro.coder.core operation history: operations run through the workbench's
// operation history under a context of their own, so they can be undone.
package io.toro.coder.core.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;

public class DefaultUndoManager implements UndoManager {
	private final IUndoContext context = new ObjectUndoContext(this);

	@Override
	public void execute(IUndoableOperation operation) {
		operation.addContext(context);
		IOperationHistory history = OperationHistoryFactory.getOperationHistory();
		try {
			history.execute(operation, null, null);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
