/*
 * Preference page that shows the global light state in an inspector and writes it to the
 * preference store on OK. The light is reloaded from preferences each time the contents are built.
 * Restore Defaults resets the listed light and SSAO keys in the store and reloads the light from
 * them before calling the base class.
 */
package org.welrano.lib3d2.preferences;

import static org.welrano.lib3d2.preferences.PreferenceConstants.*;

import org.welrano.inspectors.Inspector;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.ui.Managed;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

//todo, externalize strings.
public class View3DLightPage extends PreferencePage implements IWorkbenchPreferencePage {

	private C3DLightState light;

	public View3DLightPage() {
		super(I18N.LIGHT_PREFERENCES.value());
		IC3DPreferencesCallback prefs = PreferenceConstants.getCurrentPrefs();
		light = prefs.getLightState();
		setPreferenceStore(prefs.getStore(this));
		this.setDescription(I18N.CONFIGURE_GLOBAL_LIGHT_OPTIONS_FOR_3D_VIEWS.value());
	}

	@Override
	protected Control createContents(Composite parent) {

		// Reload state from preferences.
		light.loadFromPreferences();

		// The inspector is the page's only control and is returned as its contents.
		Managed<Inspector> ins = new Managed<Inspector>(new Inspector(parent, SWT.NONE));
		ins.get().setInput(light);
		ins.get().setLayoutData(new GridData(SWT.FILL, -1, true, false, 2, 1));

		// Adjust the values that are presented if necessary.
		light.getFieldInfo("Solar elevation angle").update();
		light.getFieldInfo("Solar azimuth angle").update();
		light.getFieldInfo("Solar intensity").update();
		light.getFieldInfo("Ambient intensity").update();
		light.getFieldInfo("Shadow attenuation").update();

		return ins.get();
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * Drops the stored values of the fields shown, so the light loads its defaults.
	 */
	@Override
	protected void performDefaults() {
		// setToDefault makes each key read its default value. loadFromPreferences then picks these
		// values up, and updateAll refreshes the fields shown in the inspector.
		for (String key : new String[] { PF_3D_SUNPOS_SOURCE, PF_3D_LIGHT_TIME, PF_3D_LIGHT_TIMEZONE, PF_3D_LIGHT_MONTH, PF_3D_LIGHT_LAT,
				PF_3D_LIGHT_LONG, PF_3D_LIGHT_SUN_INT, PF_3D_LIGHT_AMBIENT_INT, PF_3D_LIGHT_SHADOW_ATT, PF_3D_LIGHT_SHADOW_QUALITY,
				PF_3D_SSAO_ATT, PF_3D_SSAO_RADIUS, PF_3D_SSAO_RADIUS_MODE, PF_3D_SSAO_SAMPLES })
			getPreferenceStore().setToDefault(key);
		light.loadFromPreferences();
		light.updateAll();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		if (light != null) {
			// The values edited in the inspector go to the store before the base class completes
			// OK.
			light.storeToPreferences();
		}
		return super.performOk();
	}

}
