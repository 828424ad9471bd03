/*
 * Base for undoable shape edits that remembers its origin's offset and, before each do, redo or
 * undo, passes any shift of that origin since the last snapshot to relocateInner. COMMIT hands the
 * operation to OperationManager.execute and returns that result; the other cases return null.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.operations.OperationManager;
import org.welrano.operations.OperationManager.OP;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;

public abstract class ShapeOperation {

	protected final double[] offset = new double[3];
	protected C3DOrigin<?> origin = null;
	protected String name = new String();

	public IUndoableOperation perform(OP op, IUndoContext context) {
		return perform(op, context, this);
	}

	public ShapeOperation(C3DOrigin<?> origin, String name) {
		this.origin = origin;
		this.name = name;
		if (origin != null) {
			origin.getOffset(offset);
		}
	}

	public final C3DOrigin<?> getOrigin() {
		return origin;
	}

	public final String getName() {
		return name;
	}

	public IUndoableOperation perform(OP op, IUndoContext iUndoContext, ShapeOperation shapeOperation) {
		switch (op) {
		case COMMIT:
			return OperationManager.execute(null, name, iUndoContext, new Object[] { shapeOperation });
		case DO:
			relocate(OP.DO);
			dodo();
			break;
		case REDO:
			// Redo relocates with OP.DO, the same as a first do.
			relocate(OP.DO);
			redo();
			break;
		case UNDO:
			relocate(OP.UNDO);
			undo();
			break;
		default:
			break;
		}
		return null;
	}

	private void relocate(OP op) {
		if (origin == null || origin.isDisposed())
			return;
		final double _x, _y, _z;
		_x = offset[0];
		_y = offset[1];
		_z = offset[2];

		origin.getOffset(offset);

		final double x, y, z;
		// Old minus new offset: stored (10,0,0) and current (4,0,0) give x = 6, and the new offset
		// is already stored for the next call.
		x = (_x - offset[0]);
		y = (_y - offset[1]);
		z = (_z - offset[2]);

		final boolean log = (x != 0 || y != 0 || z != 0);
		if (!log)
			return;
		relocateInner(op, x, y, z);
	}

	protected void relocateInner(OP op, double x, double y, double z) {
		
	}

	public void redo() {
		dodo();
	}

	public abstract void dodo();

	public abstract void undo();

}
