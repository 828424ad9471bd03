/*
 * Manages the preference stores behind a 3D view. Subclasses supply allocStore for one storage
 * backend, and this class maps each requester (main settings, a context, a camera state, a camera
 * or bookmark collection, a settings page) to a named store node, caching the store it gets back.
 * Subclass stores forward their changes to firePropertyChangeEvent, which queues them. The
 * forwarder then drains the queue on the SWT thread, folds the events per property and hands them
 * to the listeners registered through addPropertyChangeListener. The camera, bookmark and light
 * holders are created lazily with this object as their callback.
 */
package org.welrano.lib3d2.preferences;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameraStates;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.rcp.Log;
import org.welrano.ui.SWTAsyncExecOnce;
import org.eclipse.core.commands.common.EventManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public abstract class C3DAbstractPreferences<S extends IPreferenceStore> extends EventManager implements IC3DPreferencesCallback {
	
	/**
	 * Shared logger; the forwarder uses it to report listener failures.
	 */
	static final Log log = Activator.getDefault().log;
	
	private final String key;
	
	private C3DBookmarks bookmarks;
	
	private C3DCameras cameras;
	
	private C3DLightState lightState;
	
	/**
	 * Stores keyed by requester object, either a camera-state collection or a preferences key
	 * string. An entry disappears once its key is no longer strongly reachable elsewhere, and the
	 * next request for it then calls allocStore again.
	 */
	protected WeakHashMap<Object, S> obj2store = new WeakHashMap<Object, S>();
	
	/**
	 * The camera-state stores by node name. The name strings are made per call, so they could not
	 * keep weak entries alive.
	 */
	private final HashMap<String, S> node2store = new HashMap<String, S>();
	
	/**
	 * Main store node "c3d.common", made and filled with defaults on the first getMainStore call.
	 */
	protected S common;
	
	/**
	 * Events waiting for the forwarder; firePropertyChangeEvent fills it and runOnSWTThread drains
	 * it.
	 */
	LinkedBlockingQueue<PropertyChangeEvent> eventQ = new LinkedBlockingQueue<PropertyChangeEvent>();
	
	SWTAsyncExecOnce eventForwarder = new SWTAsyncExecOnce() {
		public void runOnSWTThread() {
			// combine events
			Map<String,PropertyChangeEvent> combinedEvents = new HashMap<String,PropertyChangeEvent>(); 
			// Later events overwrite earlier ones for the same property, so listeners see only the
			// last. For example, two "shadows" changes and one "ssao" change give two deliveries,
			// the second "shadows" event and the "ssao" one, in HashMap order.
			while (!eventQ.isEmpty()) {
				PropertyChangeEvent evt = eventQ.poll();
				combinedEvents.put(evt.getProperty(), evt);
			}
			
			// fire combined events 
			Object[] os = getListeners();
			for (PropertyChangeEvent e2 : combinedEvents.values()) {
				for (Object listener : os) {
					// A listener that throws is logged and skipped, so the other listeners and the
					// remaining events are still delivered.
					try {
						((IPropertyChangeListener)listener).propertyChange(e2);
					}
					catch (Throwable t) {
						log.warning(t);
					}
				}
			}
		}
	};
	
	public C3DAbstractPreferences(String key) {
		super();
		this.key = key;
	}
	
	public String getKey() {
		return key;
	}

	public final void addPropertyChangeListener(IPropertyChangeListener listener) {
		this.addListenerObject(listener);
	}
	
	public final void removePropertyChangeListener(IPropertyChangeListener listener) {
		this.removeListenerObject(listener);
	}
	
	public final void storeViewSettings(C3DContext context) {
		C3DContext.storeViewSettingsInternal(context);
	}
	
	public final void loadViewSettings(C3DContext context) {
		C3DContext.loadViewSettingsInternal(context);
	}

	/**
	 * Created on first call with this object as callback, then reused; the two getters below
	 * follow the same pattern.
	 */
	public final C3DBookmarks getBookmarks() {
		if (bookmarks == null)
			bookmarks = new C3DBookmarks(this);
		return bookmarks;
	}

	public final C3DCameras getCameras() {
		if (cameras == null)
			cameras = new C3DCameras(this);
		return cameras;
	}

	public final C3DLightState getLightState() {
		if (lightState == null)
			lightState = new C3DLightState(this);
		return lightState;
	}
	
	/**
	 * Only the argument's declared type picks the store. The cameras page gets the "c3d.cameras"
	 * store, the bookmarks page gets "c3d.bookmarks", and the light state and other pages get the
	 * main store.
	 */
	public final IPreferenceStore getStore(View3DCamerasPage page) {
		return getStore(getCameras());
	}
	
	public final IPreferenceStore getStore(View3DBookmarksPage page) {
		return getStore(getBookmarks());
	}
	
	public final IPreferenceStore getStore(C3DLightState page) {
		return getStore();
	}
	
	public final IPreferenceStore getStore(View3DPreferencePage page) {
		return getStore();
	}
	
	public final IPreferenceStore getStore(View3DLightPage page) {
		return getStore();
	}
	
	public final IPreferenceStore getStore() {
		// main page
		return getMainStore();
	}
	
	/**
	 * Each call queues the event and asks the forwarder to run; the actual delivery to listeners
	 * happens in runOnSWTThread.
	 */
	public final void firePropertyChangeEvent(final PropertyChangeEvent event) {
		eventQ.add(event);
		eventForwarder.asyncExec();
	}
	
	/**
	 * Returns the store for a node name in the subclass's backend, with names such as
	 * "c3d.common", "c3d.cameras" or "c3d.camState." plus a state name.
	 */
	protected abstract S allocStore(String node);
	
	/**
	 * Keyed by the context's preferences key with node "c3d." plus that key, e.g. key "default"
	 * gives "c3d.default". The lookup and allocation go through this object, whatever preferences
	 * object the context holds.
	 */
	public final IPreferenceStore getStore(C3DContext context) {
		IPreferenceStore store = obj2store.get(context.getPreferences().getKey());
		if (store==null)
		{
			store = allocStore("c3d." + context.getPreferences().getKey());
			obj2store.put(context.getPreferences().getKey(), (S) store);
		}
		return store;
	}
		
	/**
	 * One store per camera-state name, under "c3d.camState." (bookmarks "c3d.bookmark.") plus that
	 * name, so a renamed state writes to the node of its new name and a camera's Home bookmark,
	 * named like the camera, keeps values of its own. States of one kind with equal names share
	 * the store.
	 */
	public final IPreferenceStore getStore(C3DCameraState cs) {
		String node = (cs instanceof C3DBookmarks.Bookmark ? "c3d.bookmark." : "c3d.camState.") + cs.getName();
		IPreferenceStore store = node2store.get(node);
		if (store==null)
		{
			store = allocStore(node);
			node2store.put(node, (S) store);
		}
		return store;
	}
	
	/**
	 * The node is chosen by the collection's type: "c3d.cameras", "c3d.bookmarks", or else
	 * "c3d.states". The store is keyed weakly by the collection object itself.
	 */
	public final IPreferenceStore getStore(C3DCameraStates<?> mapping) {
		IPreferenceStore store = obj2store.get(mapping);
		if (store==null)
		{
			if (mapping instanceof C3DCameras) {
				store = allocStore("c3d.cameras");
			}
			else if (mapping instanceof C3DBookmarks) {
				store = allocStore("c3d.bookmarks");
			}
			else{
				store = allocStore("c3d.states");
			}
			obj2store.put(mapping, (S) store);
		}
		return store;
	}
		
	/**
	 * Defaults are written only when the store is first made here, and only the global part, since
	 * the context is null and clear is false.
	 */
	protected final IPreferenceStore getMainStore() {
		if (common == null) {
			common = allocStore("c3d.common");
			PreferenceConstants.initialize(common, null, false);
		}
		
		return common;
	}
}
