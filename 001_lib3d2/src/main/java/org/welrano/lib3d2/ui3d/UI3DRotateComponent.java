package org.welrano.lib3d2.ui3d;

import java.util.Set;

import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.IC3DTerrain;
import org.welrano.ui.hid.ITarget;

/**
 * Rotation interaction component.
 * <p>
 * Provides rotation handles for the x, y and z axis.
 * 
 *
 */
public class UI3DRotateComponent extends UI3DAffineTransformComponent {

	private boolean discreteAnglesEnabled = false;

	public UI3DRotateComponent() {
		// The handles are added in the constructor, so an override of addHandles runs before
		// subclass fields are initialised.
		addHandles();
	}

	protected void addHandles() {
		addHandle(new UI3DRotateHandle(this,UI3DRotateAxis.X));
		addHandle(new UI3DRotateHandle(this,UI3DRotateAxis.Y));
		addHandle(new UI3DRotateHandle(this,UI3DRotateAxis.Z));
	}

	@Override
	public void updateSelectedHandle(IUI3DHandle hnd) {
		// While a handle is selected, the others are hidden. Null makes all of them visible again.
		if (hnd!=null)
			hideOtherHandles(hnd);
		else
			setHandlesVisible(true);
	}

	/**
	 * Enables or disables quantized angles.
	 * 
	 */
	public void setDiscreteAnglesEnabled(boolean discreteAnglesEnabled) {
		this.discreteAnglesEnabled = discreteAnglesEnabled;
	}

	/** @return {@code true} if angles shall be quantized, {@code false} by default */
	public boolean isDiscreteAnglesEnabled(ITarget.IToolOptions o) {
		// The options argument is not consulted. Only the setter decides.
		return discreteAnglesEnabled;
	}

	@Override
	protected boolean canTransform(Set<IC3DMutableObject> selectedObjects) {
		if (!super.canTransform(selectedObjects)) return false;
		// A single point object, or any terrain in the selection, disables rotation for the whole
		// selection.
		if (isSinglePointObjectSelected()) return false;
		for (IC3DMutableObject selObj : selectedObjects) {
			if (selObj instanceof IC3DTerrain)
				/* terrains are not rotated */
				return false;
		}
		return true;
	}

}
