/*
 * Scale component with four handles, one free and one per axis, refusing to transform when a
 * single point object is selected.
 */
package org.welrano.lib3d2.ui3d;

import java.util.Set;

import org.welrano.lib3d2.IC3DMutableObject;

public class UI3DScaleComponent extends UI3DAffineTransformComponent {

	public UI3DScaleComponent() {
		this.addHandle(new UI3DScaleHandle(this, UI3DMoveAxis.FREE));
		this.addHandle(new UI3DScaleHandle(this, UI3DMoveAxis.X));
		this.addHandle(new UI3DScaleHandle(this, UI3DMoveAxis.Y));
		this.addHandle(new UI3DScaleHandle(this, UI3DMoveAxis.Z));
	}

	@Override
	protected boolean canTransform(Set<IC3DMutableObject> objects) {
		// A lone point object has no extent to scale.
		return super.canTransform(objects) && !isSinglePointObjectSelected();
	}
}
