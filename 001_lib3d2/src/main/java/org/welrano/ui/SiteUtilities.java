package org.welrano.ui;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Helpers for the services of a workbench part site. A null site stands for no workbench: then
 * nothing is registered or activated.
 */
public class SiteUtilities {
	private static final Map<IAction, IHandlerActivation> activations = new IdentityHashMap<IAction, IHandlerActivation>();

	/**
	 * Makes the action the handler of its command (the action definition id) while the site's part
	 * is active, so the command's key bindings run it. Registering an action again replaces its
	 * earlier registration; actions without definition id are left alone.
	 */
	public static void registerAction(IWorkbenchPartSite site, IAction action) {
		if (site == null || action.getActionDefinitionId() == null)
			return;
		unregisterAction(site, action);
		IHandlerService service = site.getService(IHandlerService.class);
		activations.put(action, service.activateHandler(action.getActionDefinitionId(), new ActionHandler(action)));
	}

	/**
	 * Ends the registration of the action, made on whatever site; does nothing for an action that
	 * is not registered.
	 */
	public static void unregisterAction(IWorkbenchPartSite site, IAction action) {
		IHandlerActivation activation = activations.remove(action);
		if (activation != null)
			activation.getHandlerService().deactivateHandler(activation);
	}

	/**
	 * @return the activation of the context on the site, null without site
	 */
	public static IContextActivation activateContext(IWorkbenchPartSite site, String contextId) {
		return site == null ? null : site.getService(IContextService.class).activateContext(contextId);
	}

	public static void deactivateContext(IWorkbenchPartSite site, IContextActivation activation) {
		if (site != null && activation != null)
			site.getService(IContextService.class).deactivateContext(activation);
	}
}
