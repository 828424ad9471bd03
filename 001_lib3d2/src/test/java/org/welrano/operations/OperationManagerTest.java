/*
 * Runs one labelled operation with two participants through OperationManager, undoes it and redoes
 * it. The shared calls list then checks the order of each participant's perform calls: DO runs
 * first to last, UNDO runs last to first, and REDO runs first to last again.
 */
package org.welrano.operations;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.junit.Test;
import org.welrano.operations.OperationManager.OP;

public class OperationManagerTest {

	/**
	 * Static, so every Participant appends to the one list that the test compares.
	 */
	static final List<String> calls = new ArrayList<String>();

	public static class Participant {
		final String name;

		Participant(String name) {
			this.name = name;
		}

		public void perform(OP op, IUndoContext context) {
			calls.add(name + ":" + op);
		}
	}

	@Test
	public void participantsAreDoneUndoneInReverseAndRedone() throws Exception {
		IUndoContext context = new ObjectUndoContext(this);
		OperationManager.execute(null, "edit", context, new Object[] { new Participant("a"), new Participant("b") });
		IOperationHistory history = OperationManager.getOperationHistory();
		// Both undo and redo are given null for the progress monitor and the info argument.
		history.undo(context, null, null);
		history.redo(context, null, null);
		assertEquals(List.of("a:DO", "b:DO", "b:UNDO", "a:UNDO", "a:REDO", "b:REDO"), calls);
		assertEquals("edit", history.getUndoOperation(context).getLabel());
	}
}
