/*
 * Lists what views, pages and state holders ask of a preferences source: listener registration,
 * saving and loading view settings, the state holders, and a store per requester. Each getStore
 * overload is chosen at compile time from the argument's declared type. In C3DAbstractPreferences,
 * that type alone decides which store the page and light-state overloads return.
 */
package org.welrano.lib3d2.preferences;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameraStates;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.C3DLightState;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

public interface IC3DPreferencesCallback {
		
	abstract void addPropertyChangeListener(IPropertyChangeListener listener);
	
	abstract void removePropertyChangeListener(IPropertyChangeListener listener);
	
	abstract void storeViewSettings(C3DContext context);

	abstract void loadViewSettings(C3DContext context);
	
	abstract IPreferenceStore getStore();
	
	abstract IPreferenceStore getStore(C3DContext context);

	/**
	 * In C3DAbstractPreferences, camera states of one kind with equal names get the same store.
	 */
	abstract IPreferenceStore getStore(C3DCameraState cs);
	
	abstract IPreferenceStore getStore(C3DCameraStates<?> mapping); 

	abstract IPreferenceStore getStore(View3DPreferencePage page);

	abstract IPreferenceStore getStore(View3DLightPage page);
	
	abstract IPreferenceStore getStore(View3DCamerasPage page); 
	
	abstract IPreferenceStore getStore(View3DBookmarksPage page);
	
	abstract IPreferenceStore getStore(C3DLightState page);
	
	abstract C3DBookmarks getBookmarks();

	abstract C3DCameras getCameras();

	abstract C3DLightState getLightState();
		
	abstract public String getKey();
		
}
