package org.welrano.lib3d2.obj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.leaf.C3DDLGeometry;

/**
 * Scene geometry whose mesh is parsed from OBJ text by C3DOBJParser; clones skip GL disposal.
 */
public class C3DObject extends C3DDLGeometry implements Cloneable {
	
	boolean isClone;
	
	public C3DObject() {
		super("obj");
	}
	
	public C3DObject(String name) {
		super(name);
	}
	
	public C3DObject(File f) throws IOException {
		super(f.getName());
		init(new BufferedReader(new FileReader(f)));
	}
	
	public C3DObject(String name, BufferedReader file) throws IOException {
		super(name);
		init(file);
	}
	
	/**
	 * The reader is closed even when parsing fails, so a constructor given a reader takes
	 * ownership of it.
	 */
	private void init(BufferedReader file) throws IOException {
		try {
			mesh = C3DOBJParser.parse(getName(), file);
		} finally {
			file.close();
		}
	}
	
	public void normalize() {
		normalize(true);
	}
	
	public void normalize(boolean noScaling) {
		mesh.normalize(noScaling);
		// Rebuilds the buffer so rendering matches the changed mesh.
		rebuildVBO();
	}
	
	@Override
	public C3DObject clone() {
		// Set before super.clone copies the fields, so the copy carries the flag too.
		isClone = true;
		return (C3DObject)super.clone();
	}
	
	@Override
	public void disposeInternal(GL4 gl) {
		if(isClone)
			return;
		super.disposeInternal(gl);
	}

}
