/*
 * Translation node that uses the inherited triple as the offset and rebuilds its matrix as a pure
 * translation by it.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DNode;

public class C3DTranslate extends C3DTransform {

	/**
	 * Only the name is set, so x, y and z keep their field default of 0.
	 */
	public C3DTranslate(final String name) {
		super(name);
	}

	public C3DTranslate() {
		this(0f, 0f, 0f);
	}
	
	public C3DTranslate(C3DNode... nodes) {
	  this(0f, 0f, 0f,nodes);
  }
	
	public C3DTranslate(float x, float y, float z) {
		super("translate",x,y,z);
	}

	public C3DTranslate(float x, float y, float z, C3DNode... nodes) {
		super("translate",x,y,z,nodes);
	}
	
	public C3DTranslate(C3DTranslate e) {
		super(e);
	}

	@Override
	public void setupMatrix() {
		// setTranslate replaces the whole matrix.
		transform.setTranslate(x, y, z);
	}


}
