/*
 * Resets each shared canvas: PreferenceConstants.initialize is rerun on its context's store with
 * the last argument true, then the context reloads from the store and its view flags and view
 * settings are reset.
 */
package org.welrano.lib3d2.preferences;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.C3DViewFlag;
import org.welrano.ui.preferences.IPreferenceResetter;

public class ResetViewportPreferences implements IPreferenceResetter{

	@Override
	public void resetPreferences() {
		for(C3DOnscreen os : C3DUtilities.getSharedCanvases()) {
			C3DContext c3dc = os.getC3DContext();
			PreferenceConstants.initialize(c3dc.getPreferences().getStore(),c3dc,true);
			c3dc.loadFromPreferences();
			C3DViewFlag.resetViewFlags(c3dc);
			c3dc.getPreferences().loadViewSettings(c3dc);
			// Canvases with render-mode actions reload once more and take the render core's flags
			// on top, so the actions are set up against those values.
			if(os.getRenderModeActions() != null) {
				c3dc.loadFromPreferences();	
				c3dc.overrideWithFlags(c3dc.getRenderCore().getFlags());
				os.getRenderModeActions().setup();
			}
			
		}
	}

}
