/*
 * Builds the camera shortcut actions and the view menus for a C3DOnscreen canvas, and adds them to
 * a menu or toolbar. The constructor reads the render core's flags to decide which helper menus
 * and shortcuts exist. It then attaches a context listener and a canvas dispose listener, and
 * loads view settings before calling setup. Adding actions to a menu or toolbar registers them
 * with the workbench site and activates CONTEXT_ID; disposing the menu or canvas unregisters them.
 * Each camera shortcut settles any running animation, edits a copy of the camera state, places the
 * camera around its point of interest and applies the copy asynchronously.
 */
package org.welrano.lib3d2.ui;

import java.util.EnumSet;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.IC3DContextListener;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.ui.ContributionItemList;
import org.welrano.ui.DropdownActionContributionItem;
import org.welrano.ui.DropdownMenuAction;
import org.welrano.ui.FloatingToolbar;
import org.welrano.ui.SiteUtilities;
import org.welrano.util.Version;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Listens for camera changes to refresh the canvas scroll manager. Also listens for disposal of
 * any menu filled through fillMenu or activateMenuActions, so those actions get unregistered.
 */
public class RenderModeActions implements IC3DContextListener, DisposeListener {

  /**
   * NOTE: Make this a viewer based context?
   */
  public static final String CONTEXT_ID = "org.welrano.lib3d2.context";

  /**
   * Prefix for action definition ids, so ViewAction("topview") gets the id
   * "org.welrano.lib3d2.action.topview".
   */
  public static final String ACTION_PREFIX = "org.welrano.lib3d2.action.";

  /**
   * Base class for actions that need a live context. run does nothing once the canvas is disposed,
   * because getC3DContext then returns null.
   */
  public abstract class ViewAction extends Action {
    public ViewAction(String actionName) {
      setActionDefinitionId(ACTION_PREFIX + actionName);
    }

    @Override
    public void run() {
      C3DContext ctx = getC3DContext();
      if (ctx == null) {
        return;
      }
      run(ctx);
      // Stores the view settings after every successful run, so the new view is kept in the
      // preferences.
      ctx.getPreferences().storeViewSettings(ctx);
    }

    public abstract void run(C3DContext ctx);
  }

  /**
   * Normalises an angle into (-180, 180] by adding or subtracting 360 until it fits: 190 gives
   * -170, 360 gives 0, -180 gives 180 and 540 gives 180. The shortcut actions rely on this so
   * their exact comparisons such as == -90 or == 90 match after multiple turns.
   */
  static float wrap(float angle) {
    if (angle >= 0) {
      while (angle > 180) {
        angle -= 360.f;
      }
      return angle;
    } else {
      while (angle <= -180) {
        angle += 360;
      }
      return angle;
    }
  }

  /**
   * Only changes the camera for parallel projection; a perspective camera is left as is. It takes
   * the nearest and farthest distances of the visible objects' bounding box along the negated view
   * vector and averages them. The translate is then shifted along that vector by the camera
   * distance minus this midpoint. For example, distance 10 with box distances 4 and 8 gives a
   * midpoint of 6 and a shift of 4 units.
   */
  private void recomputeCameraDistance(C3DContext ctx, C3DCameraState tgt) {
    // parallel projection
    if (!tgt.perspective) {
      // compute the bounding box of the visible objects
      C3DBoundingBox bb = new C3DBoundingBox(ctx.getVisibleObjectsBoundingBox());
      // An invalid bounding box leaves the translate unchanged.
      if (bb.isValid()) {
        Vector3Df tgtView = tgt.getNegatedViewVector();
        Vector2Df minMaxDistances = bb.getMinMaxDistancesFrom(ctx, tgt.getTranslate(ctx.getRenderCore().getOrigin()), tgtView);
        float midDistance = (minMaxDistances.x() + minMaxDistances.y()) * 0.5f;
        float zoomDistance = (float) tgt.getDistance() - midDistance;
        Vector3D distVec = tgt.getNegatedViewVector().mul(zoomDistance).toVector3D();
        tgt.setTranslate(tgt.getTranslateWC().add(distVec));
      }
    }
  }


  /**
   * Toggles between looking from above and from below. The x rotation becomes 90 if it is already
   * -90, and -90 otherwise; the y and z rotations keep their wrapped values.
   */
  IAction topViewAction = new ViewAction("topview") {

    @Override
    public void run(C3DContext ctx) {
      // apply the current animation so we operate on the final camera state
      ctx.getCamera().flushAnimation();

      // get a copy as template for the blerp
      C3DCameraState tgt = ctx.getCamera().newCameraState();

      // Point of interest in world coordinates; the camera is placed around it at its current
      // distance.
      double[] poi = tgt.getPoIWC().c;

      // map RX, RY and RZ into -180 ... 180
      tgt.getRotate().x(wrap(tgt.getRotate().x()));
      tgt.getRotate().y(wrap(tgt.getRotate().y()));
      tgt.getRotate().z(wrap(tgt.getRotate().z()));

      // Exact comparison works because of the wrap above: an x rotation of 270 wraps to -90, so a
      // second press flips to 90.
      if (tgt.getRotate().x() == -90) {
        tgt.getRotate().x(90);
      } else {
        tgt.getRotate().x(-90);
      }

      // The camera goes on a sphere of radius dist around the point of interest, with pitch taken
      // from the negated x rotation. For x = -90 the pitch is 90 degrees, so the y offset is +dist
      // and the x and z offsets are close to zero, which puts the camera straight above the point.
      double dist = tgt.getDistance();
      // pitch: mapped into -180 ... 180
      double pitch = MathUtilities.deg2rad(-tgt.getRotate().x());
      // yaw: mapped into -180 ... 180
      double yaw = MathUtilities.deg2rad(tgt.getRotate().y());

      // now calculate the new camera position
      double cx = poi[0] + dist * Math.cos(pitch) * Math.sin(yaw);
      double cy = poi[1] + dist * Math.sin(pitch);
      double cz = poi[2] + dist * Math.cos(pitch) * Math.cos(yaw);
      tgt.getTranslateWC().set(cx, cy, cz);

      // Must run after the translate is set, because the parallel-projection correction reads and
      // shifts that translate.
      recomputeCameraDistance(ctx, tgt);

      // Applies the edited copy asynchronously; ViewAction.run then stores the view settings.
      ctx.applyCameraState(tgt, Exec.ASYNC);
    }
  };

  /**
   * Toggles between front and back views. If all three rotations are already 0, y becomes 180,
   * otherwise 0; x and z are always zeroed.
   */
  IAction frontViewAction = new ViewAction("frontview") {

    @Override
    public void run(C3DContext ctx) {
      // apply the current animation so we operate on the final camera state
      ctx.getCamera().flushAnimation();

      // get a copy as template for the blerp
      C3DCameraState tgt = ctx.getCamera().newCameraState();

      double[] poi = tgt.getPoIWC().c;

      // map RX, RY and RZ into -180 ... 180
      tgt.getRotate().x(wrap(tgt.getRotate().x()));
      tgt.getRotate().y(wrap(tgt.getRotate().y()));
      tgt.getRotate().z(wrap(tgt.getRotate().z()));

      // With rotation (0,0,0) the yaw becomes 180 degrees, so the z offset is -dist and the camera
      // moves behind the point. A second press restores yaw 0 and a z offset of +dist.
      if (tgt.getRotate().x() == 0 && tgt.getRotate().y() == 0 && tgt.getRotate().z() == 0) {
        tgt.getRotate().y(180);
      } else {
        tgt.getRotate().y(0.0f);
      }

      tgt.getRotate().x(0.0f);
      tgt.getRotate().z(0.0f);

      double dist = tgt.getDistance();
      // pitch: mapped into -180 ... 180
      double pitch = MathUtilities.deg2rad(-tgt.getRotate().x());
      // yaw: mapped into -180 ... 180
      double yaw = MathUtilities.deg2rad(tgt.getRotate().y());

      // now calculate the new camera position
      double cx = poi[0] + dist * Math.cos(pitch) * Math.sin(yaw);
      double cy = poi[1] + dist * Math.sin(pitch);
      double cz = poi[2] + dist * Math.cos(pitch) * Math.cos(yaw);
      tgt.getTranslateWC().set(cx, cy, cz);

      recomputeCameraDistance(ctx, tgt);

      ctx.applyCameraState(tgt, Exec.ASYNC);
    }
  };

  /**
   * Toggles between the two side views. If the rotation is exactly (0,90,0), y becomes -90;
   * otherwise y becomes 90, and x and z are zeroed.
   */
  IAction sideViewAction = new ViewAction("sideview") {

    @Override
    public void run(C3DContext ctx) {
      // apply the current animation so we operate on the final camera state
      ctx.getCamera().flushAnimation();

      // get a copy as template for the blerp
      C3DCameraState tgt = ctx.getCamera().newCameraState();

      double[] poi = tgt.getPoIWC().c;

      // map RX, RY and RZ into -180 ... 180
      tgt.getRotate().x(wrap(tgt.getRotate().x()));
      tgt.getRotate().y(wrap(tgt.getRotate().y()));
      tgt.getRotate().z(wrap(tgt.getRotate().z()));

      // Yaw 90 puts the camera at +dist on x from the point of interest, and yaw -90 puts it at
      // -dist.
      if (tgt.getRotate().x() == 0 && tgt.getRotate().y() == 90 && tgt.getRotate().z() == 0) {
        tgt.getRotate().y(-90.0f);
      } else {
        tgt.getRotate().y(90.0f);
      }

      tgt.getRotate().x(0.0f);
      tgt.getRotate().z(0.0f);

      double dist = tgt.getDistance();
      // pitch: mapped into -180 ... 180
      double pitch = MathUtilities.deg2rad(-tgt.getRotate().x());
      // yaw: mapped into -180 ... 180
      double yaw = MathUtilities.deg2rad(tgt.getRotate().y());

      // now calculate the new camera position
      double cx = poi[0] + dist * Math.cos(pitch) * Math.sin(yaw);
      double cy = poi[1] + dist * Math.sin(pitch);
      double cz = poi[2] + dist * Math.cos(pitch) * Math.cos(yaw);
      tgt.getTranslateWC().set(cx, cy, cz);

      recomputeCameraDistance(ctx, tgt);

      ctx.applyCameraState(tgt, Exec.ASYNC);
    }
  };

  // -----------------------------------------------------

  ContributionItemList items = new ContributionItemList();

  /**
   * Canvas the actions work on. getC3DContext and getShell check whether it is disposed before
   * using it.
   */
  private C3DOnscreen canvas;

  IWorkbenchPartSite site;

  FrameActions fma;

  NavigationActions nma;

  VisibilityMenu vmu;

  BookmarkMenu bmu;

  /**
   * Final unlike its siblings: assigned once in the constructor, and null when the
   * VIEW_SETTINGS_MENU_ON flag is absent.
   */
  final ViewSettingsMenu smu;

  /**
   * These switches default to true, but the constructor overwrites every one of them from the
   * render core flags.
   */
  boolean enableLens = true;

  boolean enableSimple = true;

  boolean enableAdvanced = true;

  boolean enableHeadup = true;

  boolean enableDev = true;

  boolean showFrameAction = true;

  boolean enableIsolate = true;

  boolean enableCamShortcuts = true;

  /**
   * When true, dropdown menus are wrapped in a DropdownActionContributionItem instead of being
   * added as plain actions.
   */
  final boolean newDropdownStyle;

  /**
   * Image descriptors passed in through create, which defaults them to plugin icons.
   */
  final ImageDescriptor dropdownButtonImage;

  final ImageDescriptor frameSelectionImage;

  /**
   * Current activation of CONTEXT_ID, or null when none is held.
   */
  private IContextActivation activeContext;


  /**
   * Flags are read before the helper objects are built, since those helpers receive this instance.
   * Preferences are loaded only after the listeners are attached, and setup runs last.
   */
  private RenderModeActions(IWorkbenchPartSite site, C3DOnscreen canvas, boolean newDropdownStyle,
      ImageDescriptor dropdownButtonImage, ImageDescriptor frameSelectionImage) {
    this.canvas = canvas;
    this.site = site;
    this.newDropdownStyle = newDropdownStyle;
    this.dropdownButtonImage = dropdownButtonImage;
    this.frameSelectionImage = frameSelectionImage;

    C3DContext ctx = this.canvas.getC3DContext();
    EnumSet<C3DContext.Flag> flags = ctx.getRenderCore().getFlags();

    enableLens = flags.contains(C3DContext.Flag.SETTINGS_MENU_GROUP_LENS_ON);

    enableSimple = flags.contains(C3DContext.Flag.SETTINGS_MENU_GROUP_SIMPLE_ON);

    enableAdvanced = flags.contains(C3DContext.Flag.SETTINGS_MENU_GROUP_ADVANCED_ON);

    enableHeadup = flags.contains(C3DContext.Flag.SETTINGS_MENU_GROUP_HEADUP_ON);

    // The developer group is shown only in development builds, even if the flag is set.
    enableDev = flags.contains(C3DContext.Flag.SETTINGS_MENU_GROUP_DEV_ON) &&
        Version.getType() == Version.Type.DEVELOPMENT;

    // The frame-selection action is hidden when either the VIEWPORT or the MODEL_HIERARCHY flag is
    // set.
    showFrameAction = !flags.contains(C3DContext.Flag.VIEWPORT) &&
        !flags.contains(C3DContext.Flag.MODEL_HIERARCHY);

    // Isolation controls are offered only when neither ISOLATE_OFF nor ISOLATE_ON is set.
    enableIsolate = !flags.contains(C3DContext.Flag.ISOLATE_OFF) &&
        !flags.contains(C3DContext.Flag.ISOLATE_ON);

    // enable view shortcuts?
    enableCamShortcuts = !flags.contains(C3DContext.Flag.CAM_SHORTCUTS_OFF);

    fma = new FrameActions(this);
    nma = new NavigationActions(this, this.canvas);

    // Helper menus missing their flag stay null, so every later use checks for null first.
    vmu = flags.contains(C3DContext.Flag.VISIBILITY_MENU_ON) ? new VisibilityMenu(this) : null;
    smu = flags.contains(C3DContext.Flag.VIEW_SETTINGS_MENU_ON) ? new ViewSettingsMenu(this) : null;
    bmu = flags.contains(C3DContext.Flag.BOOKMARKS_MENU_ON) ? new BookmarkMenu(this) : null;

    this.canvas.setRenderModeActions(this);

    ctx.addContextListener(this);
    // When the canvas goes away, this removes the context listener and disposes the toolbar
    // manager stored by configureToolbar, if any. It also unregisters all actions and disposes the
    // navigation actions.
    this.canvas.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        ctx.removeContextListener(RenderModeActions.this);

        if (tbm != null) {
          tbm.dispose();
        }

        unregisterActions(RenderModeActions.this.site);
        nma.dispose();
      }
    });

    // load view settings from the preferences
    ctx.getPreferences().loadViewSettings(ctx);

    // eventually update from state
    ctx.loadFromPreferences();
    // Applied after the preferences load, so the render core flags override the loaded values.
    ctx.overrideWithFlags(ctx.getRenderCore().getFlags());

    setup();
  }

  /**
   * Does nothing without a site. It activates the context and registers the shortcuts. The helper
   * actions are registered only while the canvas still has a context.
   */
  private void registerActions(IWorkbenchPartSite site) {
    if (site == null) {
      return;
    }

    activateContext();

    if (enableCamShortcuts) {
      SiteUtilities.registerAction(site, topViewAction);
      SiteUtilities.registerAction(site, sideViewAction);
      SiteUtilities.registerAction(site, frontViewAction);
    }

    C3DContext ctx = getC3DContext();
    if (ctx == null) {
      return;
    }

    if (fma != null) {
      fma.registerActions(site, ctx);
    }

    if (nma != null) {
      nma.registerActions(site, ctx);
    }

    if (vmu != null) {
      vmu.registerActions(site, ctx);
    }

    if (bmu != null) {
      bmu.registerActions(site, ctx);
    }

    if (smu != null) {
      smu.registerActions(site, ctx);
    }

  }

  /**
   * Mirrors registerActions, but always unregisters every helper that exists, whether or not the
   * canvas is disposed. When it returns, activeContext holds a fresh activation of CONTEXT_ID.
   */
  void unregisterActions(IWorkbenchPartSite site) {
    if (site == null) {
      return;
    }

    deactivateContext();

    // re-activate old context
    activeContext = SiteUtilities.activateContext(site, CONTEXT_ID);

    if (enableCamShortcuts) {
      SiteUtilities.unregisterAction(site, topViewAction);
      SiteUtilities.unregisterAction(site, sideViewAction);
      SiteUtilities.unregisterAction(site, frontViewAction);
    }

    if (fma != null) {
      fma.unregisterActions(site);
    }

    if (nma != null) {
      nma.unregisterActions(site);
    }

    if (vmu != null) {
      vmu.unregisterActions(site);
    }

    if (bmu != null) {
      bmu.unregisterActions(site);
    }

    if (smu != null) {
      smu.unregisterActions(site);
    }
  }

  /**
   * Registers the actions with the site before adding contributions. The contributions are added
   * in this order: frame selection, visibility, view settings, then bookmarks.
   */
  private void addActions(IContributionManager contributionManager) {
    registerActions(site);

    if (showFrameAction) {
      contributionManager.add(fma.frameSelectionAction);
    }

    if (vmu != null) {
      addDropdownAction(contributionManager, vmu.visiDropDown);
    }

    if (smu != null) {
      addDropdownAction(contributionManager, smu.viewSettingsDropDown);
    }

    if (bmu != null) {
      addDropdownAction(contributionManager, bmu.bookmarksDropDown);
    }
  }

  /**
   * Chooses how a dropdown is contributed, based on newDropdownStyle.
   */
  private void addDropdownAction(IContributionManager contributionManager, DropdownMenuAction action) {
    if (newDropdownStyle) {
      contributionManager.add(new DropdownActionContributionItem(action));
    } else {
      contributionManager.add(action);
    }
  }

  /**
   * Hooks this instance to the menu's disposal, so disposing the menu unregisters the actions. The
   * menu widget must already exist for getMenu to return it.
   */
  public RenderModeActions fillMenu(MenuManager menuManager) {
    addActions(menuManager);
    menuManager.getMenu().addDisposeListener(this);
    return this;
  }

  /**
   * Registers the actions and hooks the menu's disposal, but adds no items to the menu.
   */
  public RenderModeActions activateMenuActions(MenuManager menuManager) {
    registerActions(site);
    menuManager.getMenu().addDisposeListener(this);
    return this;
  }

  /**
   * items records every contribution added while capturing, so removeFromToolBar can take the same
   * ones out later. The finally block ends the capture even if adding fails.
   */
  public RenderModeActions fillToolBar(IToolBarManager toolbarManager) {
    items.startCapture(toolbarManager);
    try {
      addActions(toolbarManager);
    } finally {
      items.endCapture();
    }
    toolbarManager.update(false);
    return this;
  }

  /**
   * Unregisters the actions, then removes the recorded items from the toolbar and forces an
   * update.
   */
  public void removeFromToolBar(IToolBarManager toolbarManager, boolean removeItems) {
    unregisterActions(site);
    items.removeFrom(toolbarManager, removeItems);
    toolbarManager.update(true);
  }

  /**
   * Set only by configureToolbar and disposed when the canvas is disposed.
   */
  ToolBarManager tbm;

  /**
   * Gives the canvas a one-column grid layout and right-aligns the toolbar control, letting it
   * take the spare width.
   */
  private void configureToolbar(ToolBarManager toolbarManager, C3DOnscreen window) {
    window.setLayout(new GridLayout(1, false));
    GridData data = new GridData();
    data.horizontalAlignment = SWT.END;
    data.grabExcessHorizontalSpace = true;
    toolbarManager.getControl().setLayoutData(data);

    this.tbm = toolbarManager;
  }

  /**
   * With withShell, the toolbar is parented to a new FloatingToolbar shell instead of directly to
   * parent.
   */
  private static ToolBar createToolbar(IWorkbenchPartSite site, Composite parent, boolean withShell) {
    FloatingToolbar floating = null;
    if (withShell) {
      floating = new FloatingToolbar(site, parent);
    }
    return new ToolBar(floating != null ? floating.getShell() : parent, SWT.HORIZONTAL | SWT.WRAP | SWT.SHADOW_OUT);
  }

  /**
   * The create overloads fill in defaults in turn: old dropdown style, a camera icon, then a
   * frame-view icon.
   */
  public static RenderModeActions create(IWorkbenchPartSite site, C3DOnscreen canvas) {
    return create(site, canvas, false);
  }

  public static RenderModeActions create(IWorkbenchPartSite site, C3DOnscreen canvas, boolean newDropdownStyle) {
    return create(site, canvas, newDropdownStyle,
        ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/actionbar/CE-viewport-camera.svg"));
  }

  public static RenderModeActions create(IWorkbenchPartSite site, C3DOnscreen canvas, boolean newDropdownStyle,
      ImageDescriptor dropdownButtonImage) {
    return create(site, canvas, newDropdownStyle, dropdownButtonImage,
        ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-CGApreview-frameView.svg"));
  }

  public static RenderModeActions create(IWorkbenchPartSite site, C3DOnscreen canvas, boolean newDropdownStyle,
      ImageDescriptor dropdownButtonImage, ImageDescriptor frameSelectionImage) {
    return new RenderModeActions(site, canvas, newDropdownStyle, dropdownButtonImage, frameSelectionImage);
  }

  /**
   * Returns a new/fully configured toolbar item for the c3d library.
   * In order to avoid memory leaks the created toolbar must either be disposed manually or it might
   * be added to an existing toolbar manager, in such a case dispose is triggered by the toolbar
   * manager.
   */
  public static ToolBar createToolbar(IWorkbenchPartSite site, C3DOnscreen canvas) {
    // To remove: (1) ToolBarManager (2) ToolBar
    ToolBarManager ctbm = new ToolBarManager(createToolbar(site, canvas, Version.getOS() == Version.OS.LINUX));
    // Uses a floating shell only on Linux. configureToolbar stores the manager, so disposing the
    // canvas also disposes the manager and its toolbar.
    RenderModeActions.create(site, canvas, false)
        .fillToolBar(ctbm)
        .configureToolbar(ctbm, canvas);
    return ctbm.getControl();
  }

  /**
   * Any switch between cameras refreshes the canvas scroll manager.
   */
  @Override
  public void cameraChanged(C3DCameras.Camera before, C3DCameras.Camera after) {
    canvas.updateScrollManager();
  }

  /**
   * Only the bookmark menu needs setup; it is skipped when that menu is absent.
   */
  public void setup() {
    if (bmu != null) {
      bmu.setup();
    }
  }

  public BookmarkMenu getBookmarksMenu() {
    return bmu;
  }

  public FrameActions getFrameActions() {
    return fma;
  }

  /**
   * Returns the navigation actions object.
   */
  public NavigationActions getTurnNorthActions() {
    return nma;
  }

  /**
   * Callers get null after disposal and must handle it, as ViewAction.run and registerActions do.
   */
  public C3DContext getC3DContext() {
    // access to getC3DContext on a disposed canvas leads to a SWTException()
    return !canvas.isDisposed() ? canvas.getC3DContext() : null;
  }

  public Shell getShell() {
    // access to getShell on a disposed canvas leads to a SWTException()
    return !canvas.isDisposed() ? canvas.getShell() : null;
  }

  public C3DOnscreen getCanvas() {
    return canvas;
  }

  /**
   * Does nothing without a site. Any previous activation is dropped first, so repeated calls keep
   * at most one activation here.
   */
  public void activateContext() {
    if (site == null) {
      return;
    }

    if (activeContext != null) {
      deactivateContext();
    }
    activeContext = SiteUtilities.activateContext(site, CONTEXT_ID);
  }

  /**
   * activeContext is cleared whenever a site exists, even if nothing was active.
   */
  public void deactivateContext() {
    if (site == null) {
      return;
    }

    if (activeContext != null) {
      SiteUtilities.deactivateContext(site, activeContext);
    }
    activeContext = null;
  }

  public ViewSettingsMenu getViewSettingsMenu() {
    return smu;
  }

  /**
   * Fired by the menus passed to fillMenu or activateMenuActions.
   */
  @Override
  public void widgetDisposed(DisposeEvent e) {
    unregisterActions(site);
  }

  /**
   * Push-button action that opens the preferences dialog on the page with the given id. Only that
   * page is listed, and the dialog has no parent shell.
   */
  public abstract static class ShowPrefsAction extends org.eclipse.jface.action.Action {
    private String id;

    public ShowPrefsAction(String text, String id) {
      super(text, AS_PUSH_BUTTON);
      setToolTipText(text);
      this.id = id;
    }

    @Override
    public void run() {
      // The subclass's preference callback is made current before the dialog opens. getPrefsData
      // is passed as the dialog's page data.
      PreferenceConstants.setCurrentPrefs(getPreferences());
      PreferencesUtil.createPreferenceDialogOn(null, id, new String[] { id }, getPrefsData()).open();
    }

    protected abstract Object getPrefsData();

    protected abstract IC3DPreferencesCallback getPreferences();
  }
}
