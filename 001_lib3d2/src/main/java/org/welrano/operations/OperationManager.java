package org.welrano.operations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;

/**
 * Runs undoable operations on the operation history of the workbench, or on the platform's default
 * history when no workbench runs. An operation is made of participants: objects with a public
 * method perform(OP, IUndoContext), called with DO when the operation is executed, UNDO (last
 * participant first) when it is undone and REDO when it is redone.
 */
public class OperationManager {

	/**
	 * What a participant is asked to do. COMMIT asks it to hand itself to
	 * {@link OperationManager#execute}, which then calls it with DO.
	 */
	public enum OP {
		DO,
		UNDO,
		REDO,
		COMMIT
	}

	/**
	 * Executes an operation of the participants on the history and leaves it there for undo.
	 * 
	 * @param context
	 *            the operation's undo context; null for the global one
	 * @return the executed operation
	 * @throws IllegalStateException
	 *             if a participant fails
	 */
	public static IUndoableOperation execute(IProgressMonitor monitor, String label, IUndoContext context, Object[] participants) {
		Operation operation = new Operation(label, context != null ? context : IOperationHistory.GLOBAL_UNDO_CONTEXT, participants.clone());
		try {
			getOperationHistory().execute(operation, monitor, null);
		} catch (ExecutionException e) {
			throw new IllegalStateException(label, e);
		}
		return operation;
	}

	static IOperationHistory getOperationHistory() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
				: OperationHistoryFactory.getOperationHistory();
	}

	private static final class Operation extends AbstractOperation {

		private final IUndoContext context;
		private final Object[] participants;

		Operation(String label, IUndoContext context, Object[] participants) {
			super(label);
			this.context = context;
			this.participants = participants;
			addContext(context);
		}

		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			for (Object participant : participants)
				perform(participant, OP.DO);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			for (int i = participants.length - 1; i >= 0; i--)
				perform(participants[i], OP.UNDO);
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			for (Object participant : participants)
				perform(participant, OP.REDO);
			return Status.OK_STATUS;
		}

		private void perform(Object participant, OP op) throws ExecutionException {
			try {
				Method perform = participant.getClass().getMethod("perform", OP.class, IUndoContext.class);
				perform.setAccessible(true);
				perform.invoke(participant, op, context);
			} catch (InvocationTargetException e) {
				throw new ExecutionException(getLabel(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new ExecutionException(getLabel(), e);
			}
		}
	}
}
