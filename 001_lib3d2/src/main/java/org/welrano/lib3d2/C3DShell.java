/*
 * Shows one node in a top-level SWT window. The constructor puts the node under the root of a new
 * scene and adds one onscreen canvas that fills the window, along with a render-mode toolbar for
 * it. run shows the window and handles display events until the window is disposed.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.ui.RenderModeActions;
import org.welrano.ui.Managed;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public class C3DShell extends Shell {

	private C3DScene scene;
	final Managed<C3DOnscreen> canvas = new Managed<C3DOnscreen>();

	public C3DShell(C3DINode node, C3DContext.Flag... flags) {
		setText(node.getName());
		setLayout(new GridLayout(1, false));
		scene = new C3DScene(flags);
		scene.createUnits();
		scene.getSceneRoot().add(node);
		canvas.set(new C3DOnscreen(this, 0, scene));
		canvas.get().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		RenderModeActions.createToolbar(null, canvas.get());
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			setActive();
			setFocus();
		}
	}

	public void run(String[] args) {
		setVisible(true);
		// Blocks the calling display thread until the shell is disposed; sleep is only reached
		// when no event was waiting.
		while (!isDisposed()) {
			if (!getDisplay().readAndDispatch()) {
				getDisplay().sleep();
			}
		}
	}

	/**
	 * SWT's Shell rejects subclasses by default, and this empty override is what allows this class
	 * to extend it.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * @return the canvas
	 */
	public C3DOnscreen getCanvas() {
		return canvas.get();
	}

	/**
	 * @return the scene
	 */
	public C3DScene getScene() {
		return scene;
	}

}
