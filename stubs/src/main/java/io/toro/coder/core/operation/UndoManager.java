// Stand-in for the IDE's io.toro.coder.core operation history of one editor.
package io.toro.coder.core.operation;

import org.eclipse.core.commands.operations.IUndoableOperation;

public interface UndoManager {
	void execute(IUndoableOperation operation);
}
