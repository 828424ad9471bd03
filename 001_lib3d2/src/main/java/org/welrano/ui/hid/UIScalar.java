package org.welrano.ui.hid;

/**
 * Immutable length in a view, convertible between SWT points and GL pixels like {@link UIVector}.
 */
public final class UIScalar {

	/** Length in GL pixels. */
	private final float gl;

	private UIScalar(float gl) {
		this.gl = gl;
	}

	public static UIScalar fromSWT(int v) {
		return new UIScalar(v * UIVector.scale());
	}

	public static UIScalar fromGL(float v) {
		return new UIScalar(v);
	}

	public float getGL() {
		return gl;
	}
}
