/*
 * Builds a grid-layout JFace preference page for global 3D view settings: nine colour choices,
 * animation delay, transparency quality, shadow behaviour during camera navigation and line width.
 * The preference store comes from the callback returned by PreferenceConstants.getCurrentPrefs(),
 * and the editors read and write that store. createFieldEditors also repairs a missing or
 * out-of-range transparency-quality value before the editors load. performDefaults writes this
 * page's defaults into the store before the base class reloads the editors from them.
 */
package org.welrano.lib3d2.preferences;

import java.util.ArrayList;
import java.util.List;

import org.welrano.caf.I18Ncaf;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.ui.FloatFieldEditor;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.preferences.PositiveIntegerFieldEditor;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.welrano.util.Version;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class View3DPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	/**
	 * Evaluated as a field initializer, so it is already set when the constructor body asks it for
	 * the store.
	 */
	private IC3DPreferencesCallback prefs = PreferenceConstants.getCurrentPrefs();

	public View3DPreferencePage()
	{
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(prefs.getStore(this));
		setDescription(I18N.CONFIGURE_GLOBAL_OPTIONS_FOR_3D_VIEWS.value());
	}

	@Override
	public void createFieldEditors()
	{
		List<ColorFieldEditor> colorFields = new ArrayList<ColorFieldEditor>();
		
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_BACKGROUND_COLOR, I18N.BACKGROUND_COLOR.value(),
		        getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_WIREFRAME_COLOR, I18N.WIREFRAME_COLOR.value(),
		        getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_OBJECT_COLOR, I18N.OBJECT_COLOR.value(),
		        getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_WIREFRAMESEL_COLOR, I18N.SELECTION_COLOR.value(),
		        getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_WIREFRAMESEL2_COLOR, I18N.LEAD_SELECTION_COLOR.value(),
		        getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_HIGHLIGHT_COLOR, I18N.HIGHLIGHT_COLOR.value(),
		        getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_BOUNDING_BOX_COLOR, I18N.BOUNDING_BOX_COLOR.value(),
		        getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_GRID_COLOR, I18N.GRID_COLOR.value(), getFieldEditorParent()));
		colorFields.add(new ColorFieldEditor(PreferenceConstants.PC_3D_ERROR_COLOR, I18N.ERROR_COLOR.value(), getFieldEditorParent()));

		// The editors are collected first so the same list can be registered and, on Mac OS X,
		// also given the paint-listener override.
		for (ColorFieldEditor ed : colorFields)
		    addField(ed);
		
		// On Mac OS X the color buttons are drawn by a custom paint listener instead of the button image
		if (Version.getOS().equals(Version.OS.MACOSX))
			for (ColorFieldEditor ed : colorFields)
			    overrideButtonPaintListener(ed);
		
		addField(new PositiveIntegerFieldEditor(PreferenceConstants.PI_3D_ANIMATION_DELAY, I18N.ANIMATION_TIME_MS.value(), getFieldEditorParent()));
		
		// Each row pairs a label with the string kept in the preference: Low stores "0" and High
		// stores "1".
		addField(new RadioGroupFieldEditor(PreferenceConstants.PF_3D_TRANSPARENCY_QUALITY, I18N.TRANSPARENCY_QUALITY.value(), 2,
		        new String[][]
		        {
		            { I18Ncaf.t("Low"), "0" }, 
		            { I18Ncaf.t("High"), "1"
		        } }, getFieldEditorParent()));
		// JFace loads each editor's value from the store after createFieldEditors returns, so the
		// stored value is repaired here first. A missing key, or a number at or above the count of
		// TransparencyQuality constants, is replaced with the default; for example, a stored 5 is
		// replaced when fewer than six constants exist.
		if (getPreferenceStore().contains(PreferenceConstants.PF_3D_TRANSPARENCY_QUALITY))
		{
			int val = PreferencesUtilities.getInt(getPreferenceStore(), PreferenceConstants.PF_3D_TRANSPARENCY_QUALITY);
			if (val >= C3DLightState.TransparencyQuality.values().length)
				PreferencesUtilities.set(getPreferenceStore(), PreferenceConstants.PF_3D_TRANSPARENCY_QUALITY,
			        C3DLightState.DEFAULT_TRANSPARENCY_QUALITY);
		}
		else
			PreferencesUtilities.set(getPreferenceStore(), PreferenceConstants.PF_3D_TRANSPARENCY_QUALITY,
			        C3DLightState.DEFAULT_TRANSPARENCY_QUALITY);
		addField(new BooleanFieldEditor(PreferenceConstants.PB_3D_NO_SHADOW_TUMBLE,
		        I18N.DISABLE_SHADOWS_DURING_CAMERA_NAVIGATION.value(), getFieldEditorParent()));
		// Accepts line widths from 0.1 to 10.
		addField(new FloatFieldEditor(PreferenceConstants.PF_3D_LINE_WIDTH, I18N.LINE_WIDTH.value(), getFieldEditorParent(), 0.1f, 10f, 2));

	}

	@Override
    public void init(IWorkbench workbench)
	{
	}

	@Override
	protected void performDefaults()
	{
		// Defaults are written into the store before super.performDefaults(), because the base
		// class makes each editor load the store's default value; in the other order the editors
		// would show the previous defaults.
		PreferenceConstants.setDefaultViewportPrefs(getPreferenceStore(), false);
		PreferencesUtilities.setDefault(getPreferenceStore(), false, PreferenceConstants.PF_3D_TRANSPARENCY_QUALITY,
		        C3DLightState.DEFAULT_TRANSPARENCY_QUALITY);
		super.performDefaults();
	}

	/**
	 * Removes the color selector button's image and draws it with a custom paint listener instead
	 */
	private void overrideButtonPaintListener(ColorFieldEditor ed)
	{
		// Takes the image the colour selector set on its button and clears it so the button no
		// longer draws it itself. A paint listener is added to draw the image only when one
		// existed; otherwise the button is left without an image.
		Button button = ed.getColorSelector().getButton();

		Image image = button.getImage();
		button.setImage(null);
		if (image != null)
			SWTUtilities.addButtonPaintListener(button, image, null, null);
	}
}
