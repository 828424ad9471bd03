/*
 * Node whose matrix setScale rebuilds from three factors; the no-argument constructor uses 1 on
 * every axis.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DNode;

/**
 * straight scale along x, y and z axes
 */
public class C3DScale extends C3DTransform {

	public C3DScale() {
		this(1);
	}

	public C3DScale(float scalex, float scaley, float scalez, C3DNode... nodes) {
		super("scale", scalex, scaley, scalez, nodes);
	}

	public C3DScale(float f) {
		this(f, f, f);
	}

	@Override
	public void setupMatrix() {
		transform.setScale(x, y, z);
	}

	/**
	 * Sets one factor on all three axes.
	 */
	public void set(float f) {
		z = y = x = f;
	}
}
