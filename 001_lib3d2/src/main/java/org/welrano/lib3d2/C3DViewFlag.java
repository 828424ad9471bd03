package org.welrano.lib3d2;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.welrano.lib3d2.ui.ViewFlagAction;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.ui.SWTUtilities;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.widgets.Display;

/**
 * Flags come from the "view3Dflag" extension point; each gets an integer id from RES_VIEWFLAGS up,
 * used to index the static arrays.
 */
public abstract class C3DViewFlag {
	/**
	 * maximum number of view flags
	 */
	public static final int MAX_VIEWFLAGS = 32;
	/**
	 * number of reserved view flag ids, configured flags are numbered after these
	 */
	public static final int RES_VIEWFLAGS = 8;

	/**
	 * SID2IID and IID2SID map string ids to integer ids and back; VIEW_FLAGSA holds the configured
	 * flag per integer id.
	 */
	private static final Map<String, Integer>			SID2IID = new HashMap<String, Integer>(MAX_VIEWFLAGS);
	private static final String[]						IID2SID = new String[MAX_VIEWFLAGS];
	private static final C3DViewFlag[]					VIEW_FLAGSA	= new C3DViewFlag[MAX_VIEWFLAGS];

	/**
	 * Note: no public access for this flags, use getters below...
	 */
	protected String id;
	protected String group;
	protected String pluginId;
	protected String name;
	protected String icon;
	protected boolean initialState;
	protected Location location;
	protected boolean persistent;



	/**
	 * Configure the view flag
	 * 
	 * @param element
	 */
	public void configure(IConfigurationElement element) {
		id = element.getAttribute("id");
		group = element.getAttribute("group");
		pluginId = element.getContributor().getName();
		name = element.getAttribute("name");
		icon = element.getAttribute("icon");
		// initialState and persistent are true when the attribute starts with "t" in any case,
		// e.g. "True"; location must name an enum constant exactly, or valueOf throws.
		initialState = element.getAttribute("initialState").toLowerCase().startsWith("t");
		location = Location.valueOf(element.getAttribute("location"));
		persistent = element.getAttribute("persistent").toLowerCase().startsWith("t");
		// Lets isDependent(int, IC3DObject) dispatch by integer id.
		VIEW_FLAGSA[getIId(id)] = this;
	}

	/**
	 * @param node
	 *            This node
	 * @return if node is dependent on this view flag
	 */
	public abstract boolean isDependent(IC3DObject node);

	public String getName() {
		return name;
	}

	public String getPluginId() {
		return pluginId;
	}
	
	public String getIcon() {
		return icon;
	}

	public boolean getInitialState() {
		return initialState;
	}

	public String getGroup() {
		return group == null ? "" : group;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return If this flag should be persistant
	 */
	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * @param id
	 * @return The ViewFlag for the given id or null
	 */
	public static C3DViewFlag getViewFlag(String id) {
		return getViewFlags().getRegistry().get(id);
	}
	
	private static ExtensionRegistry<C3DViewFlag> VIEW_FLAGS;
	
	public static ExtensionRegistry<C3DViewFlag> getViewFlags() {
		// Created on first use; each registry entry is configured through
		// configure(IConfigurationElement).
		if (VIEW_FLAGS == null) {
			VIEW_FLAGS = new ExtensionRegistry<C3DViewFlag>(Activator.ID, "view3Dflag") {

				@Override
				protected void configure(String id, C3DViewFlag data, IConfigurationElement e) {
					data.configure(e);
				}
			};
		}
		return VIEW_FLAGS;
	}
	
	/**
	 * @return All viewflag ids
	 */
	public static Set<String> getViewFlagIds() {
		return getViewFlags().getRegistry().keySet();
	}

	public static boolean isDependent(int localFlag, IC3DObject obj) {
		// localFlag must belong to a configured flag; other slots are null.
		return VIEW_FLAGSA[localFlag].isDependent(obj);
	}

	/**
	 * Scope of a view flag, GLOBAL flags share one action for all contexts
	 */
	public static enum Location {
		GLOBAL,
		MENU,
		TOOLBAR
	}
	
	public Location location() {
		return location;
	}
	
	/**
	 * @param context
	 * @param iid
	 * @return The action for iid respecting eventually the global setting
	 */
	public static ViewFlagAction getViewFlagAction(C3DContext context, int iid) {
		return getViewFlagAction(context, IID2SID[iid]);
	}
	
	/**
	 * @param context
	 * @param id
	 * @return The action for id respecting eventually the global setting
	 */
	public static ViewFlagAction getViewFlagAction(C3DContext context, String id) {
		// GLOBAL flags share one action in GLOBAL_ACTIONS, built with a null context; other flags
		// get one action per context. A null context always uses the global map, a new action
		// starts at the flag's initial state, and id must be registered.
		Map<String, ViewFlagAction> actions = GLOBAL_ACTIONS;
		if (context != null) {
			C3DViewFlag flag = getViewFlags().getRegistry().get(id);
			if ( flag.location() != Location.GLOBAL) {
				actions = context.viewFlags;
			} else {
				context = null;
			}
		}
		ViewFlagAction action = actions.get(id);
		if (action == null) {
			action = new ViewFlagAction(context, id);
			actions.put(id, action);
			action.setChecked(getViewFlags().getRegistry().get(id).getInitialState());
		}
		return action;
	}
	
	private static final Map<String, ViewFlagAction> GLOBAL_ACTIONS = new HashMap<String, ViewFlagAction>();
	
	/**
	 * reset all global and local view flags
	 */
	public static void resetViewFlags(final C3DContext context) {
		// Actions not yet created are created here on the way.
		for (String id : getViewFlagIds()) {
			getViewFlagAction(context, id).setChecked(getViewFlags().getRegistry().get(id).getInitialState());
		}
	}
	
	public static int getIId(String id) {
		Integer i = SID2IID.get(id);
		if (i == null) {
			// Ids are numbered in first-seen order: the first new id gets 8, the next 9. Only
			// MAX_VIEWFLAGS - RES_VIEWFLAGS = 24 ids fit; a 25th would index past IID2SID.
			i = SID2IID.size();
			i += RES_VIEWFLAGS;
			SID2IID.put(id, i);
			IID2SID[i] = id;
		}
		return i;
	}

	/**
	 * Captures the checked state of all global and context view flag actions
	 */
	public static Map<ViewFlagAction, Boolean> captureAllViewFlags(C3DContext context) {
		// handle pending viewflag actions!
		SWTUtilities.processPendingEvents(Display.getCurrent());
		// Pending events run first so queued flag toggles are already applied;
		// Display.getCurrent() is only non-null on a UI thread.
		Map<ViewFlagAction, Boolean> viewFlags = new IdentityHashMap<ViewFlagAction, Boolean>();
		for (ViewFlagAction action : GLOBAL_ACTIONS.values()) {
			viewFlags.put(action, action.isChecked());
		}
		for (ViewFlagAction action : context.viewFlags.values()) {
			viewFlags.put(action, action.isChecked());
		}	
		return viewFlags;
	}
	
	public static void restoreAllViewFlags(C3DContext context, Map<ViewFlagAction, Boolean> viewFlags) {
		// Flushing pending events first keeps queued toggles from overwriting the restored states
		// afterwards; actions created after the capture keep their state.
		SWTUtilities.processPendingEvents(Display.getCurrent());
		for (Map.Entry<ViewFlagAction, Boolean> entry : viewFlags.entrySet()) {
			entry.getKey().setChecked(entry.getValue());
		}	
	}
}
