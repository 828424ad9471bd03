package org.welrano.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * A borderless tool shell floating over the top right corner of a composite, for controls that
 * cannot be children of the composite itself (nothing shows on top of an OpenGL canvas). Put the
 * tool bar into getShell(). The shell follows the composite when it or its shell moves or is
 * resized, hides while the site's part is hidden, and is disposed with the composite.
 */
public class FloatingToolbar {
	private final Shell shell;
	private final Composite parent;
	private boolean partVisible = true;

	/**
	 * @param site
	 *            site of the part showing the composite; may be null
	 */
	public FloatingToolbar(final IWorkbenchPartSite site, final Composite parent) {
		this.parent = parent;
		shell = new Shell(parent.getShell(), SWT.NO_TRIM | SWT.TOOL | SWT.NO_FOCUS);
		shell.setLayout(new FillLayout());
		final Shell parentShell = parent.getShell();
		final Listener follow = e -> place();
		parent.addListener(SWT.Resize, follow);
		parent.addListener(SWT.Move, follow);
		parentShell.addListener(SWT.Resize, follow);
		parentShell.addListener(SWT.Move, follow);
		final IPartListener2 partListener = new IPartListener2() {
			@Override
			public void partVisible(IWorkbenchPartReference ref) {
				setPartVisible(ref, true);
			}

			@Override
			public void partHidden(IWorkbenchPartReference ref) {
				setPartVisible(ref, false);
			}

			private void setPartVisible(IWorkbenchPartReference ref, boolean visible) {
				if (ref.getPart(false) == site.getPart()) {
					partVisible = visible;
					place();
				}
			}
		};
		if (site != null)
			site.getPage().addPartListener(partListener);
		parent.addDisposeListener(e -> {
			if (!parentShell.isDisposed()) {
				parentShell.removeListener(SWT.Resize, follow);
				parentShell.removeListener(SWT.Move, follow);
			}
			if (site != null)
				site.getPage().removePartListener(partListener);
			shell.dispose();
		});
		// placed once the tool bar is filled
		parent.getDisplay().asyncExec(this::place);
	}

	public Shell getShell() {
		return shell;
	}

	private void place() {
		if (shell.isDisposed() || parent.isDisposed())
			return;
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle area = parent.getClientArea();
		Point location = parent.toDisplay(area.x + area.width - size.x, area.y);
		shell.setBounds(location.x, location.y, size.x, size.y);
		shell.setVisible(partVisible && parent.isVisible());
	}
}
