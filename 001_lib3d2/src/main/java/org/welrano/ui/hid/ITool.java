package org.welrano.ui.hid;

import org.welrano.operations.OperationManager;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Interactive tool driven by a {@link ITargetToolDispatcher}.
 */
public interface ITool {

	/**
	 * Whether a tool stays in the tool stack when another tool is set.
	 */
	public enum PersistenceState {
		PERSISTENT, TRANSIENT
	}

	/**
	 * Sets id and display name from the tool's registration.
	 */
	void configure(String id, String name);

	String getId();

	String getName();

	void attachToolDispatcher(ITargetToolDispatcher target);

	void activate();

	void deactivate();

	void refresh(boolean force);

	/** The pointer entered the view. */
	void enter(UIVector p);

	/** The pointer left the view. */
	void exit();

	/**
	 * Pointer moved without a button held.
	 *
	 * @return true if the tool used the move.
	 */
	boolean move(UIVector p);

	/**
	 * A drag starts at p.
	 *
	 * @return true if the tool takes the drag.
	 */
	boolean begin(UIVector p);

	void drag(UIVector p);

	void end(UIVector p);

	void accept();

	void cancel();

	void notifyHistory(OperationManager.OP op, IUndoableOperation operation);

	boolean isPersistent();

	/**
	 * @return true if tool may stay in the stack after newTool has been set.
	 */
	boolean allowPersistent(ITool newTool);
}
