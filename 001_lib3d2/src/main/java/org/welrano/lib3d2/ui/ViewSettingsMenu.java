/*
 * Builds the view-settings dropdown for a 3D canvas and keeps its check marks in step with the
 * camera. Each time the menu is filled, the MenuCreator first refreshes every check mark from the
 * current camera, then adds lens, render-mode, lighting, head-up, extra, coordinate-system and
 * developer items. Most of these groups are gated by an enable flag on the RenderModeActions. The
 * constructor creates only the actions of enabled groups, so the same flags must guard every later
 * use in fillMenu, registerActions, unregisterActions and updateMenuState. Toggle actions flip a
 * camera or context setting and then persist view settings, while lens and orthogonal actions
 * build a camera state and apply it asynchronously. The class also listens for "viewFlag."
 * preference changes until the canvas is disposed.
 */
package org.welrano.lib3d2.ui;

import com.esri.renderer.IRenderer;

import java.io.PrintStream;
import java.util.EnumSet;
import java.util.HashMap;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IUpdater;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.C3DViewFlag;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.rcp.Log;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.ui.DropdownMenuAction;
import org.welrano.ui.MenuCreator;
import org.welrano.ui.SiteUtilities;
import org.welrano.util.Version;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPartSite;

public class ViewSettingsMenu implements IPropertyChangeListener, IUpdater
{
	final static Log log = Activator.getDefault().log;
	/**
	 * Source of everything else here: the current context, workbench site, canvas, dropdown image
	 * and the enable flags read by every method.
	 */
	RenderModeActions rma;
	/**
	 * Toolbar button whose menu is filled by viewSettingsMenu; the constructor swaps its icon when
	 * the new dropdown style is on.
	 */
	final DropdownMenuAction viewSettingsDropDown = new DropdownMenuAction(
			I18N.VIEW_SETTINGS.value(), ImageRegistry.getPluginImageDescriptor(
					Activator.ID, "/icons/CE-facadeWizard-camera.svg"));
	/**
	 * Stays null when the context is null at construction, because the constructor returns before
	 * creating it.
	 */
	IMenuCreator viewSettingsMenu;

	/**
	 * Each of these stays null unless its group's enable flag was set when the constructor ran.
	 */
	IAction lightedAction;
	IAction wireframeAction;
	IAction shadedAction;
	IAction texturedAction;
	IAction wireframeOnShadedAction;
	IAction shadowsAction;
	IAction ssaoAction;
	IAction backFaceCullingAction;
	IAction terrainMaskingAction;
	IAction singleSidedLightingAction;

	IAction infoDisplayAction;
	IAction showAxesAction;
	IAction showCompassAction;
	IAction showGridAction;
	IAction showGizmosAction;
	IAction dumpSceneAction;
	IAction boundingBoxAction;
	IAction reloadShadersAction;
	/**
	 * Read at fill time, so a value set later still shows up in the menu. registerActions runs in
	 * the constructor while it is still null, so a later value reaches the site only if
	 * registerActions is called again.
	 */
	IAction extraAction = null;
	LensAction orthogonalAction;
	ResetClippingPlanesAction resetClippingPlanesAction;

	/**
	 * Caches one LensAction per Lens so that fillMenu, updateMenuState and the site registration
	 * all work on the same instance and its checked state.
	 */
	HashMap<Lens, LensAction> lens2action = new HashMap<Lens, LensAction>();

	/**
	 * Lazily creates and caches the action for a lens, so repeated calls return the same object.
	 */
	LensAction getAction(Lens lens)
	{
		LensAction action = lens2action.get(lens);
		if (action == null) {
			action = new LensAction(lens);
			lens2action.put(lens, action);
		}
		return action;
	}

	/**
	 * Returns early when there is no context yet, which leaves the menu creator, all actions, the
	 * preference listener and site registration unset.
	 */
	ViewSettingsMenu(final RenderModeActions rma)
	{
		this.rma = rma;
		final C3DContext ctx = rma.getC3DContext();
		if (ctx == null)
			return;
		viewSettingsMenu = new MenuCreator(true) {
			@Override
			protected void fillMenu(IMenuManager manager)
			{
				// The context is read again at fill time rather than taken from the constructor,
				// and the method bails out if it has gone.
				final C3DContext c3DContext = rma.getC3DContext();
				if (c3DContext == null)
					return;
				// Runs before any item is added, so radio and check marks reflect the camera as it
				// is when the menu opens.
				updateMenuState();
				if (rma.enableLens) {
					for (Lens lens : Lens.valuesro()) {
						manager.add(getAction(lens));
					}
					if (enablePerspOrtho()) {
						manager.add(orthogonalAction);
					}
					// Reset is offered only while the camera reports custom clipping planes.
					resetClippingPlanesAction.setEnabled(rma.getC3DContext()
							.getCamera().getCustomClippingPlanes());
					manager.add(resetClippingPlanesAction);
				}
				if (rma.enableSimple) {
					manager.add(new Separator());
					manager.add(wireframeAction);
					manager.add(shadedAction);
					manager.add(texturedAction);
					manager.add(new Separator());
					manager.add(wireframeOnShadedAction);
				}
				if (rma.enableAdvanced) {
					manager.add(shadowsAction);
					manager.add(ssaoAction);
					manager.add(new Separator());
					manager.add(lightedAction);
					manager.add(singleSidedLightingAction);
					manager.add(backFaceCullingAction);
					manager.add(terrainMaskingAction);
				}
				if (rma.enableHeadup) {
					manager.add(new Separator());
					manager.add(infoDisplayAction);
					manager.add(showAxesAction);
					manager.add(showCompassAction);
					manager.add(showGridAction);
					manager.add(showGizmosAction);
				}
				if (extraAction != null) {
					manager.add(new Separator());
					manager.add(extraAction);
				}
				// The coordinate-system submenu appears only when dmu has at least one unit. Each
				// fill registers this menu as its IUpdater, and dispose unregisters it.
				if (c3DContext.dmu.getUnits().length > 0) {
					manager.add(new Separator());
					manager.add(c3DContext.dmu.newMenuCreator(I18N.VIEW_COORDINATE_SYSTEM.value()).getMenuManager());
					c3DContext.dmu.register(ViewSettingsMenu.this);
				}
				// Needs both the enableDev flag and a development build; the actions themselves
				// are created on enableDev alone.
				if (rma.enableDev && Version.getType() == Version.Type.DEVELOPMENT) {
					manager.add(new Separator());
					manager.add(dumpSceneAction);
					manager.add(boundingBoxAction);
					manager.add(reloadShadersAction);
				}
			}

			@Override
			public void dispose()
			{
				// Uses the context captured at construction, not the current one, to undo the dmu
				// registration.
				ctx.dmu.unregister(ViewSettingsMenu.this);
				super.dispose();
			}
		};
		viewSettingsDropDown.setMenuCreator(viewSettingsMenu);
		if (rma.newDropdownStyle) {
			viewSettingsDropDown.setImageDescriptor(rma.dropdownButtonImage);
		}
		if (rma.enableLens) {
			// Radio item that flips the camera between perspective and orthogonal projection; its
			// own angleOfView stays at the default 0 because it uses the text constructor.
			orthogonalAction = new LensAction(I18N.ORTHOGONAL_VIEW.value(),
					"perspective", IAction.AS_RADIO_BUTTON) {
				private void runAction(final boolean forced)
				{
					final C3DContext c3DContext = rma.getC3DContext();
					if (c3DContext == null)
						return;
					// The pending animation is flushed before the camera is tested and its state
					// copied.
					c3DContext.getCamera().flushAnimation();
					// A menu click acts only when the item has just become checked and the camera
					// is still perspective. Example: a perspective camera with the item checked
					// passes both tests and becomes orthogonal.
					if (!forced && (!isChecked() || shouldBeToggled(c3DContext.getCamera())))
						return;
					C3DCameraState state = c3DContext.getCamera().newCameraState();
					state.perspective = !state.perspective;
					c3DContext.applyCameraState(state, Exec.ASYNC);
				}

				@Override
				protected boolean shouldBeToggled(C3DCameras.Camera camera)
				{
					// Reports "already orthogonal", which updateMenuState uses as this item's
					// check mark.
					return !camera.perspective;
				};

				@Override
				public void runWithEvent(Event event)
				{
					// A nonzero keyCode means a key binding fired the action; that path is forced
					// and flips the projection either way, so the key toggles between the two
					// projections.
					if (event.keyCode != 0) {
						runAction(true);
					} else {
						runAction(false);
					}
				}
			};
			resetClippingPlanesAction = new ResetClippingPlanesAction(I18N.RESET_CLIPPING_PLANES.value(),
					"resetClippingPlanes", IAction.AS_PUSH_BUTTON);
		}

		if (rma.enableSimple) {
			// The three render-mode radio items each set the context's initial UI mode and do
			// nothing if it already holds that mode.
			wireframeAction = new ToggleAction(rma, I18N.WIREFRAME.value(), 
			IAction.AS_RADIO_BUTTON, "wireframe") {
				@Override
				public void run(C3DContext context) 
				{
					if (context.getInitialUiMode() == IRenderer.Mode.M_WIREFRAME)
						return;
					context.setInitialUiMode(IRenderer.Mode.M_WIREFRAME);
				}
			};
			shadedAction = new ToggleAction(rma, I18N.SHADED.value(),
			IAction.AS_RADIO_BUTTON, "shade") {
				@Override
				public void run(C3DContext context) 
				{
					if (context.getInitialUiMode() == IRenderer.Mode.M_SHADED)
						return;
					context.setInitialUiMode(IRenderer.Mode.M_SHADED);
				}
			};
			texturedAction = new ToggleAction(rma, I18N.TEXTURED.value(),
			IAction.AS_RADIO_BUTTON, "texture") {
				@Override
				public void run(C3DContext context) 
				{
					if (context.getInitialUiMode() == IRenderer.Mode.M_TEXTURED)
						return;
					context.setInitialUiMode(IRenderer.Mode.M_TEXTURED);
				}
			};

			
			// Unlike the radio modes, this is a check box that inverts the context's
			// wireframe-on-shaded state and then, through ViewSettingsAction.run, stores view
			// settings.
			wireframeOnShadedAction =new ViewSettingsAction(ctx, I18N.WIREFRAME_ON_SHADED_TEXTURED.value(), "wireframeOnShaded") {
				
				@Override
				public void run(C3DContext context)
				{
					context.setWireframeOnShaded(!context.hasWireframeOnShaded());
				}
			};
		}

		if (rma.enableAdvanced) {
			shadowsAction = new ViewSettingsAction(ctx, I18N.SHADOWS.value(), "shadows") {
				
				@Override
				public void run(C3DContext context)
				{
					// bit 1: shadows
					context.getCamera().setBit(C3DContext.SHADOWS, !context.hasShadows());
				}
			};
			ssaoAction = new ViewSettingsAction(ctx, I18N.AMBIENT_OCCLUSION.value(), "ssao") {
				
				@Override
				public void run(C3DContext context)
				{
					// bit 4: ambient occlusion
					context.getCamera().setBit(C3DContext.SSAO, !context.hasSSAO());
				}
			};
			
			
			// Scene lighting also gates the shadows item, which updateMenuState enables only while
			// the camera is lighted.
			lightedAction = new ViewSettingsAction(ctx, I18N.SCENE_LIGHT.value(), "light") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setLighted(!context.isLighted());
				}
			};
			backFaceCullingAction = new ViewSettingsAction(ctx, I18N.BACKFACE_CULLING.value(), "backFaceCulling") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setBackFaceCulling(!context.getCamera().hasBackFaceCulling());
				}
			};
			// Toggles the camera's two-sided lighting; the menu shows it checked when two-sided
			// lighting is off, so the mark is the inverse of the stored flag.
			singleSidedLightingAction = new ViewSettingsAction(ctx, I18N.SINGLE_SIDED_LIGHTING.value(), "singlesidedlighting") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setTwoSidedLighting(!context.getCamera().hasTwoSidedLighting());
				}
			};
			terrainMaskingAction = new ViewSettingsAction(ctx, I18N.TERRAIN_MASKING.value(), "terrainMasking") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setTerrainMasking(!context.getCamera().hasTerrainMasking());
				}
			};
		}
		
		if (rma.enableHeadup) {
			infoDisplayAction = new ViewSettingsAction(ctx, I18N.INFORMATION_DISPLAY.value(), "infoDisplay") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setShowInfoDisplay(!context.getCamera().showInfoDisplay());
				}
			};
			showAxesAction = new ViewSettingsAction(ctx, I18N.AXES.value(), "showAxes") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setShowAxes(!context.getCamera().showAxes());
				}
			};
			showCompassAction = new ViewSettingsAction(ctx, I18N.COMPASS.value(), "showCompass") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setShowCompass(!context.getCamera().showCompass());
				}
			};

			showGridAction = new ViewSettingsAction(ctx, I18N.GRID.value(), "showGrid") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setShowGrid(!context.getCamera().showGrid());
				}
			};
			showGizmosAction = new ViewSettingsAction(ctx, I18N.GIZMOS.value(), "showGizmos") {
				
				@Override
				public void run(C3DContext context)
				{
					context.getCamera().setShowGizmos(!context.getCamera().showGizmos());
				}
			};
		}
		
		if (rma.enableDev) {
			// A plain Action, so nothing is persisted. It prints the render core's string form to
			// the "Scene" log stream and is not registered on the site.
			dumpSceneAction = new Action(I18N.DUMP_SCENE.value()) {
				public void run()
				{
					final PrintStream outStream = Log.getOutStream("Scene");
					outStream.println("--- Scene ---");
					outStream.print(rma.getC3DContext().getRenderCore());
					outStream.println();
				}
			};
			// Check state is driven by the same literal bit 2 in updateMenuState.
			boundingBoxAction = new ViewSettingsAction(ctx, I18N.BOUNDING_BOXES.value(), "boundingbox") {
				
				@Override
				public void run(C3DContext context)
				{
					// bit 2: bounding boxes
					context.getCamera().setBit(2, !context.getCamera().hasBit(2));
				}
			};
			
			// Sets the context flags and then requests a redraw, so the flags are set before the
			// next draw. It also sets support for shadows and SSAO back to true.
			reloadShadersAction = new Action("Reload shaders") {
				
				@Override
				public void run()
				{
					rma.getC3DContext().reloadShaders = true;
					rma.getC3DContext().supportsShadowsAndSSAO = true;
					rma.getC3DContext().getRenderCore().redrawViews();
				}
			};
		}
		
		
		// The listener lives as long as the canvas; the dispose listener below removes it from the
		// same preferences object.
		ctx.getPreferences().addPropertyChangeListener(this);
		rma.getCanvas().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e)
			{
				ctx.getPreferences().removePropertyChangeListener(ViewSettingsMenu.this);
			}
		});

		// Registration happens once, here, with the site held by rma.
		registerActions(rma.site, rma.getC3DContext());
	}

	/**
	 * Binds the created actions to the site's key bindings, using the same group flags as
	 * fillMenu; nothing happens without a site. The orthogonal item is registered only when
	 * enablePerspOrtho allows switching at call time, and the dump and reload items are never
	 * registered.
	 */
	void registerActions(IWorkbenchPartSite site, C3DContext context)
	{
		if (site != null) {
			if (rma.enableLens) {
				if (enablePerspOrtho()) {
					SiteUtilities.registerAction(site, orthogonalAction);
				}
				for (Lens lens : Lens.valuesro()) {
					SiteUtilities.registerAction(site, getAction(lens));
				}
			}
			if (rma.enableSimple) {
				SiteUtilities.registerAction(site, wireframeAction);
				SiteUtilities.registerAction(site, shadedAction);
				SiteUtilities.registerAction(site, texturedAction);
				SiteUtilities.registerAction(site, wireframeOnShadedAction);
			}
			if (rma.enableAdvanced) {
				SiteUtilities.registerAction(site, shadowsAction);
				SiteUtilities.registerAction(site, ssaoAction);
				SiteUtilities.registerAction(site, lightedAction);
				SiteUtilities.registerAction(site, backFaceCullingAction);
				SiteUtilities.registerAction(site, singleSidedLightingAction);
				SiteUtilities.registerAction(site, terrainMaskingAction);
			}
			if (rma.enableHeadup) {
				SiteUtilities.registerAction(site, infoDisplayAction);
				SiteUtilities.registerAction(site, showAxesAction);
				SiteUtilities.registerAction(site, showCompassAction);
				SiteUtilities.registerAction(site, showGridAction);
				SiteUtilities.registerAction(site, showGizmosAction);
			}
			if (extraAction != null) {
				SiteUtilities.registerAction(site, extraAction);
			}
			if (rma.enableDev) {
				SiteUtilities.registerAction(site, boundingBoxAction);
			}
		}
	}

	/**
	 * Mirror of registerActions, group for group. The orthogonal item's removal again depends on
	 * enablePerspOrtho evaluated now.
	 */
	void unregisterActions(IWorkbenchPartSite site)
	{
		if (site != null) {
			if (rma.enableLens) {
				if (enablePerspOrtho()) {
					SiteUtilities.unregisterAction(rma.site, orthogonalAction);
				}
				for (Lens lens : Lens.valuesro()) {
					SiteUtilities.unregisterAction(rma.site, getAction(lens));
				}
			}
			if (rma.enableSimple) {
				SiteUtilities.unregisterAction(site, wireframeAction);
				SiteUtilities.unregisterAction(site, shadedAction);
				SiteUtilities.unregisterAction(site, texturedAction);
				SiteUtilities.unregisterAction(site, wireframeOnShadedAction);
			}
			if (rma.enableAdvanced) {
				SiteUtilities.unregisterAction(site, shadowsAction);
				SiteUtilities.unregisterAction(site, ssaoAction);
				SiteUtilities.unregisterAction(site, lightedAction);
				SiteUtilities.unregisterAction(site, backFaceCullingAction);
				SiteUtilities.unregisterAction(site, singleSidedLightingAction);
				SiteUtilities.unregisterAction(site, terrainMaskingAction);
			}
			if (rma.enableHeadup) {
				SiteUtilities.unregisterAction(site, infoDisplayAction);
				SiteUtilities.unregisterAction(site, showAxesAction);
				SiteUtilities.unregisterAction(site, showCompassAction);
				SiteUtilities.unregisterAction(site, showGridAction);
				SiteUtilities.unregisterAction(site, showGizmosAction);
			}
			if (extraAction != null) {
				SiteUtilities.unregisterAction(site, extraAction);
			}
			if (rma.enableDev) {
				SiteUtilities.unregisterAction(site, boundingBoxAction);
			}
		}
	}

	/**
	 * Compares the property name against "viewFlag." plus each known flag id. For an id x, only a
	 * property named exactly "viewFlag.x" sets that flag's action check from the stored boolean;
	 * other properties change nothing.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		C3DContext c3DContext = rma.getC3DContext();
		if (c3DContext == null)
			return;
		for (String flagId : C3DViewFlag.getViewFlagIds()) {
			if (event.getProperty().equals("viewFlag." + flagId)) {
				C3DViewFlag.getViewFlagAction(c3DContext, flagId).setChecked(
						c3DContext.getPreferences().getStore(c3DContext)
						.getBoolean("viewFlag." + flagId));
			}
		}
	}

	/**
	 * IUpdater callback that redraws all views of the current render core, or does nothing without
	 * a context.
	 */
	@Override
	public void redraw(AbstractAdapter<?> adapter)
	{
		if (rma.getC3DContext() == null)
			return;
		rma.getC3DContext().getRenderCore().redrawViews();
	}

	/**
	 * Pushes the camera's current state into every created action's check mark and, for shadows
	 * and SSAO, its enabled state.
	 */
	public void updateMenuState()
	{
		C3DContext c3DContext = rma.getC3DContext();
		if (c3DContext == null)
			return;
		C3DCameras.Camera camera = c3DContext.getCamera();
		if (rma.enableLens) {
			// Each lens item is checked only when the camera is perspective and within 1 of that
			// lens's angle, so at most one lens matches at a time, given that the preset angles
			// are further apart than that.
			orthogonalAction.setChecked(orthogonalAction.shouldBeToggled(camera));
			for (Lens lens : Lens.valuesro()) {
				LensAction action = getAction(lens);
				action.setChecked(action.shouldBeToggled(camera));
			}
		}
		if (rma.enableSimple) {
			// All three modes are cleared first, so a camera mode outside these three leaves none
			// checked.
			wireframeAction.setChecked(false);
			shadedAction.setChecked(false);
			texturedAction.setChecked(false);
			switch (camera.getMode()) {
				case M_WIREFRAME:
					wireframeAction.setChecked(true);
					break;
				case M_SHADED:
					shadedAction.setChecked(true);
					break;
				case M_TEXTURED:
					texturedAction.setChecked(true);
					break;
			}
			wireframeOnShadedAction.setChecked(camera.hasWireframeOnShaded());
		}
		if (rma.enableAdvanced) {
			shadowsAction.setChecked(camera.hasBit(C3DContext.SHADOWS));
			// Shadows need both renderer support and a lighted camera, whereas SSAO depends only
			// on support.
			shadowsAction.setEnabled(c3DContext.supportsShadowsAndSSAO && camera.isLighted());
			ssaoAction.setChecked(camera.hasBit(C3DContext.SSAO));
			ssaoAction.setEnabled(c3DContext.supportsShadowsAndSSAO);
			// The check mark follows isLighted().
			lightedAction.setChecked(camera.isLighted());
			singleSidedLightingAction.setChecked(!camera.hasTwoSidedLighting());
			backFaceCullingAction.setChecked(camera.hasBackFaceCulling());
			terrainMaskingAction.setChecked(camera.hasTerrainMasking());
		}
		if (rma.enableHeadup) {
			infoDisplayAction.setChecked(camera.showInfoDisplay());
			showAxesAction.setChecked(camera.showAxes());
			showCompassAction.setChecked(camera.showCompass());
			showGridAction.setChecked(camera.showGrid());
			showGizmosAction.setChecked(camera.showGizmos());
		}
		if (rma.enableDev) {
			boundingBoxAction.setChecked(camera.hasBit(2));
		}
	}

	/**
	 * returns <i>true</i> if you can switch between perspective or orthogonal
	 * views.
	 */
	boolean enablePerspOrtho()
	{
		// Worked cases: both ORTHOGONAL and PERSPECTIVE set, or neither set, returns true. Exactly
		// one set returns false, fixing the view to that projection. No context also returns
		// false.
		if (rma.getC3DContext() == null)
			return false;
		final EnumSet<C3DContext.Flag> flags = rma.getC3DContext().getRenderCore().getFlags();
		if (flags.contains(C3DContext.Flag.ORTHOGONAL) && flags.contains(C3DContext.Flag.PERSPECTIVE))
			return true;
		if (!flags.contains(C3DContext.Flag.ORTHOGONAL) && !flags.contains(C3DContext.Flag.PERSPECTIVE))
			return true;
		return false;
	}

	/**
	 * Takes effect at the next menu fill, and is bound to the site only by a later registerActions
	 * call.
	 */
	public void setExtraAction(IAction extraAction)
	{
		this.extraAction = extraAction;
	}

	/**
	 * Base for check-box view toggles. Subclasses flip a setting in run(C3DContext), and run()
	 * then persists view settings.
	 */
	public abstract static class ViewSettingsAction extends Action {
		protected C3DContext ctx;

		public ViewSettingsAction(C3DContext context, String text,
				String actionName)
		{
			// Defaults to a check box with no image, in this plugin.
			this(context, text, Activator.ID, null, AS_CHECK_BOX,
					actionName);
		}

		public ViewSettingsAction(C3DContext ctx, String text, String pluginId,
				String imagePath, int style, String actionName)
		{
			super(text, style);
			this.ctx = ctx;
			if (imagePath != null) {
				setImageDescriptor(ImageRegistry.getPluginImageDescriptor(
						pluginId, imagePath));
			}
			setToolTipText(text);
			// Command id is the fixed prefix plus the action name, e.g.
			// "org.welrano.lib3d2.action.shadows".
			setActionDefinitionId("org.welrano.lib3d2.action." + actionName);
		}

		/**
		 * When ctx is null the subclass receives null. Settings are then stored for every shared
		 * canvas that currently has a context, and canvases without one are skipped.
		 */
		public void run()
		{
			run(ctx);
			if (ctx == null) {
				for (C3DOnscreen onscreen : C3DUtilities.getSharedCanvases()) {
					final C3DContext c3DContext = onscreen.getC3DContext();
					if (c3DContext == null)
						continue;
					c3DContext.getPreferences().storeViewSettings(c3DContext);
				}
			} else {
				ctx.getPreferences().storeViewSettings(ctx);
			}
		}

		abstract public void run(C3DContext context);
	}

	/**
	 * Inner class so it can reach rma for the current context. It is enabled only while custom
	 * clipping planes are active.
	 */
	public class ResetClippingPlanesAction extends Action {
		public ResetClippingPlanesAction(String text, String actionName,
				int style)
		{
			super(text, style);
			setToolTipText(text);
			setActionDefinitionId("org.welrano.lib3d2.action." + actionName);
		}

		public void run()
		{
			final C3DContext c3DContext = rma.getC3DContext();
			if (c3DContext == null)
				return;
			// The camera animation is flushed both before and after custom clipping planes are
			// turned off.
			c3DContext.getCamera().flushAnimation();
			c3DContext.getCamera().setCustomClippingPlanes(false);
			c3DContext.getCamera().flushAnimation();
		}
	}

	public class LensAction extends Action {
		/**
		 * Target angle for this lens, compared with a tolerance of 1 in shouldBeToggled. It stays
		 * 0 for instances built with the text constructor.
		 */
		float angleOfView;

		public LensAction(Lens lens)
		{
			// The label gets the angle truncated to an int, so 54.43 shows as 54. The command id
			// suffix is the lowercased enum name, e.g. "lens35mm".
			this(I18N.lens_getFocalLength_MM_lens_getLabel_LENS_int_lens_getAngleOfView_FOV.value(
					lens.getFocalLength(), lens.getLabel(), (int) lens.getAngleOfView()),
					lens.name().toLowerCase(), IAction.AS_RADIO_BUTTON);
			this.angleOfView = lens.getAngleOfView();
		}

		public LensAction(String text, String actionName, int style)
		{
			super(text, style);
			setToolTipText(text);
			setActionDefinitionId("org.welrano.lib3d2.action." + actionName);
		}

		public void run()
		{
			final C3DContext c3DContext = rma.getC3DContext();
			if (c3DContext == null)
				return;
			c3DContext.getCamera().flushAnimation();
			// Returns when the radio item is being unchecked, or when the camera already matches
			// this lens, so a re-click does not move the camera.
			if (!isChecked() || shouldBeToggled(c3DContext.getCamera())) {
				return;
			}
			// The camera position is adjusted for the new angle, and perspective is forced on, so
			// choosing a lens also leaves orthogonal view.
			C3DCameraState state = c3DContext.getCamera().adjustPosition(angleOfView);
			state.perspective = true;
			c3DContext.applyCameraState(state, Exec.ASYNC);
		}

		protected boolean shouldBeToggled(C3DCameras.Camera camera)
		{
			// Example for LENS35MM (54.43): a perspective camera at 54.0 lies inside (53.43,
			// 55.43) and matches, while 52.0 does not. An orthogonal camera matches no lens.
			if (camera.perspective) {
				if (camera.getAngleOfView() > angleOfView - 1.0f &&
						camera.getAngleOfView() < angleOfView + 1.0f) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Seven fixed presets, each pairing an angle of view with a focal length and a label for the
	 * menu text.
	 */
	enum Lens {
		LENS10MM(121.89f, 10, "fisheye"),
		LENS18MM(90.00f, 18, "ultra-wide"),
		LENS24MM(73.74f, 24, "wide-angle"),
		LENS35MM(54.43f, 35, "standard"),
		LENS50MM(39.6f, 50, "standard"),
		LENS70MM(28.84f, 70, "telephoto"),
		LENS135MM(15.19f, 135, "telephoto");

		private float angleOfView;
		private int focalLength;
		private String label;
		private static Lens[] valuesro;

		Lens(float angleOfView, int focalLength, String label)
		{
			this.angleOfView = angleOfView;
			this.focalLength = focalLength;
			this.label = label;
		}

		public int getFocalLength()
		{
			return focalLength;
		}

		public float getAngleOfView()
		{
			return angleOfView;
		}

		public String getLabel()
		{
			return label;
		}

		/**
		 * values() returns a new array on every call, so the first result is cached and the same
		 * shared array is returned afterwards. Callers must not modify it.
		 */
		public final static Lens[] valuesro()
		{
			if (ViewSettingsMenu.Lens.valuesro == null) {
				ViewSettingsMenu.Lens.valuesro = values();
			}
			return ViewSettingsMenu.Lens.valuesro;
		};
	}
}
