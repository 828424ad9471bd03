package org.welrano.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Workbench helpers. Without a running workbench there are no views and no services.
 */
public class WorkbenchUtilities {
	/**
	 * @return the shared operation history, the one the workbench uses
	 */
	public static IOperationHistory getOperationHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}

	/**
	 * @param orAnyShell
	 *            whether to fall back, when no shell is active, to the active workbench window's
	 *            shell or else to the first shell of the display
	 * @return the active shell; may be null
	 */
	public static Shell getActiveShell(boolean orAnyShell) {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null && orAnyShell) {
			IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getActiveWorkbenchWindow() : null;
			shell = window != null ? window.getShell() : display.getShells().length > 0 ? display.getShells()[0] : null;
		}
		return shell;
	}

	/**
	 * @param locator
	 *            the service locator, null for the workbench
	 * @return the service, or null if there is none
	 */
	public static Object getService(IServiceLocator locator, Class<?> api) {
		if (locator == null) {
			if (!PlatformUI.isWorkbenchRunning())
				return null;
			locator = PlatformUI.getWorkbench();
		}
		return locator.getService(api);
	}

	/**
	 * @param restore
	 *            whether views not created yet are created
	 * @return the views of the given type on all pages of all windows
	 */
	public static <T> Iterable<T> getViews(Class<T> type, boolean restore) {
		List<T> result = new ArrayList<T>();
		for (IViewReference ref : getViewReferences(null)) {
			IViewPart view = ref.getView(restore);
			if (type.isInstance(view))
				result.add(type.cast(view));
		}
		return result;
	}

	/**
	 * @return the references of the views with the given id on all pages of all windows
	 */
	public static IViewReference[] getViews(String id) {
		List<IViewReference> result = getViewReferences(id);
		return result.toArray(new IViewReference[result.size()]);
	}

	private static List<IViewReference> getViewReferences(String id) {
		List<IViewReference> result = new ArrayList<IViewReference>();
		if (!PlatformUI.isWorkbenchRunning())
			return result;
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
			for (IWorkbenchPage page : window.getPages())
				for (IViewReference ref : page.getViewReferences())
					if (id == null || id.equals(ref.getId()))
						result.add(ref);
		return result;
	}
}
