/*
 * C3DOnscreen is an SWT OpenGL canvas that owns a 3D scene context, turns pointer and HID input
 * into camera moves, and draws frames on the OpenGL thread. The constructor picks pixel-format
 * settings from system properties, creates or adopts a render core and C3DContext, and wires SWT
 * listeners, drag filters and a Timer-driven Animator. Redraw requests either go to the Animator
 * as RedrawKeyFrames or pass through doRedraw, doRedrawLegacy and doRedrawCore, which post
 * GLRedrawLegacy or GLRedraw to the OpenGL thread and can wait on a latch. GLRedraw sets up the
 * viewport when doResize is set, renders the scene and overlays, feeds queued grabbers, then swaps
 * or flushes. The flags rendering, doResize and inited and the fields syncLatch, clientArea and
 * timeout are shared between the UI-side callers and the OpenGL-thread runnables, and script
 * methods expose camera, bookmark and snapshot control.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.opengl.DebugGL4;
import javax.media.opengl.GL4;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLProfile;
import javax.media.opengl.TraceGL4;

import org.welrano.adapters.ChangeCore;
import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IUpdater;
import org.welrano.collections.IdentityHashSet;
import org.welrano.lib3d2.AbstractC3DRenderer.C3DEquiRectRenderer;
import org.welrano.lib3d2.C3DContext.SnapshotSettings;
import org.welrano.lib3d2.animation.Animator;
import org.welrano.lib3d2.animation.KeyFrame;
import org.welrano.lib3d2.animation.RedrawKeyFrame;
import org.welrano.lib3d2.leaf.C3DCompass;
import org.welrano.lib3d2.leaf.C3DHeadup;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DGLNamedObject.C3DGLHandle;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.preferences.C3DJavaPreferences;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.lib3d2.state.C3DBookmarkSaveHandler;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameras.Camera;
import org.welrano.lib3d2.state.RenderSettings;
import org.welrano.lib3d2.trans.C3DAxesPivot;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.C3DScreenOriented;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.lib3d2.ui.RenderModeActions;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.opengl.GLCanvas;
import org.welrano.rcp.Log;
import org.welrano.script.ScriptArgument;
import org.welrano.script.ScriptArgument.Value;
import org.welrano.script.ScriptMethod;
import org.welrano.threads.EXE;
import org.welrano.threads.Exec;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.ITargetCameraNavigation;
import org.welrano.ui.hid.ITargetSwitcher;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIScalar;
import org.welrano.ui.hid.UIVector;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.BufferUtilities;
import org.welrano.util.Version;
import org.welrano.video.Frame;
import org.welrano.video.RGB8Frame;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.opengl.GLData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A GLCanvas that acts as render host for one C3DContext, as camera-navigation and switcher target
 * for HIDTargetManager, and as an IUpdater whose redraw callback repaints the control.
 */
public class C3DOnscreen extends GLCanvas implements IC3DRenderHost, IUpdater, ITargetCameraNavigation, ITargetSwitcher {

    final static Log log = Activator.getDefault().log;
    /**
     * Any value of this system property turns off double buffering in initCaps and also skips the
     * background service check, since that check is only run for double-buffered setups.
     */
    private static final String F_SINGLE_BUFFER = "glsinglebuffer";
    /**
     * Parsed as an integer sample count for multisampling; when the property is absent or not a
     * number, parsing fails and multisampling stays off.
     */
    private static final String F_MULTI_SAMPLING = "glmultisampling";
    /**
     * When C3DGLVersion.isINTEL() is true, multisampling is forced off unless this property is
     * present with any value; see limitNumSamples.
     */
    private static final String F_MULTI_SAMPLING_INTEL = "glmultisamplingintel";
    /**
     * Period in milliseconds between runs of the Animator on animTimer; the first run waits
     * c3dcontext.animationDelay instead.
     */
    private static final int ANIM_DELAY = 20;
    /**
     * Runs the Animator on its own timer thread; cancelled in disposeInternal together with the
     * Animator.
     */
    private final Timer animTimer = new Timer();
    /**
     * Static, so it is shared by every canvas: holds the context of whichever canvas most recently
     * gained focus, and is read through getFocusContext.
     */
    private static C3DContext focusContext;
    /**
     * Milliseconds that a bounded SYNC redraw waits on syncLatch; after each measured redraw it
     * becomes max(150, 2 × elapsed), so a 120 ms redraw gives 240 and a 50 ms one gives 150.
     */
    private long timeout = 200;
    private Animator animator;
    private PaintListener paintListener;
    private ControlListener controlListener;
    private FocusListener focusListener;
    private DnDRedraw dndRedrawListener;
    private SnapshotSettings grabSettings;
    private RenderModeActions rma;
    /**
     * Copied from the GLData actually granted to the canvas; chooses between swapBuffers and
     * glFlush at the end of each frame.
     */
    private boolean doSwapBuffers;
    /**
     * Last client area seen by resize, in SWT units; getWidth, getHeight, viewportTooSmall and the
     * viewport set in GLRedraw all read this copy rather than asking the widget.
     */
    protected Rectangle clientArea;
    /**
     * Latch for the SYNC redraw currently waiting; GLRedraw counts it down both when it skips a
     * frame and in its finally block.
     */
    CountDownLatch syncLatch;
    /**
     * Becomes true after the first initRenderer call; until then each viewport setup also sets the
     * GL pack and unpack alignment to 1.
     */
    boolean inited;
    /**
     * When true, the next GLRedraw sets the viewport from clientArea and clears the flag; resize,
     * setNumRender and doGrab set it again.
     */
    boolean doResize = true;
    C3DContext c3dcontext;
    /**
     * Screen-oriented overlay wrappers; getHeadup reads child 0 of headup, and doGrab can add
     * headup, compass and axes to an off-screen frame.
     */
    C3DScreenOriented headup = new C3DScreenOriented(true, new C3DNode[]{new C3DHeadup()});
    C3DScreenOriented compass = new C3DScreenOriented(false, new C3DNode[]{new C3DCompass()});
    /**
     * Optional extra screen-space node, drawn with alpha blending after the other overlays
     * whenever it is non-null.
     */
    public C3DScreenOriented extraScreenNode = null;
    C3DAxesPivot axes = new C3DAxesPivot();
    /**
     * Result of the latest terrain hit test under the mouse; mouseMove refills it and a mouse exit
     * resets it.
     */
    IntersectionInfo terrainCursor = new IntersectionInfo();
    /**
     * Camera position in render coordinates with its y replaced by the terrain height beneath it;
     * recomputed only when a camera move finishes.
     */
    Vector3Df terrainCamera = new Vector3Df();
    C3DScrollManager scrollManager;
    EnumSet<NavigationMode> allowedNavigationModes = ALL_MODES;
    /**
     * Number of times GLRedraw.render draws the scene per frame, each pass framed by preRender and
     * postRender.
     */
    protected int numRender = 1;
    private MouseTrackListener trackListener;
    /**
     * Starts as the DUMMY dispatcher so callers never see null before setToolDispatcher runs.
     */
    ITargetToolDispatcher toolDispatcher = ITargetToolDispatcher.DUMMY;
    FocusListener tdFocusListener = null;
    MouseTrackListener tdTrackListener = null;
    /**
     * Panorama mode: when true GLRedraw draws through equiRectRenderer, which setRenderEquirect
     * creates the first time the mode is enabled.
     */
    private boolean renderEquirect = false;
    private C3DEquiRectRenderer equiRectRenderer = null;
    private String ID = "";
    /**
     * Queue of snapshot grabbers filled from any thread and drained by the next frame that
     * actually renders.
     */
    private final Grabbers grabbers = new Grabbers();
    /**
     * True while GLRedraw is inside a frame; GLRedraw then skips re-entry and doRedrawLegacy turns
     * SYNC requests into ASYNC ones.
     */
    private boolean rendering;
    /**
     * Wall-clock time at which the last frame completed; GLRedrawLegacy uses it to push back
     * frames requested less than 5 ms later.
     */
    private long lastRenderFinished;
    private Runnable glRedraw = new GLRedraw();
    @Deprecated
    private Runnable glRedrawLegacy = new GLRedrawLegacy();
    /**
     * Makes the Windows service check run at most once per JVM, through getAndSet.
     */
    private static AtomicBoolean CHECKED_NAHIMIC = new AtomicBoolean(false);
    /**
     * Decided once, on the first limitNumSamples call, and reused for every later canvas.
     */
    private static AtomicBoolean limitSamples;  //see limitNumSamples()

    /**
     * Uses a new render core and a shared GL context.
     */
    public C3DOnscreen(Composite parent, int style) {
        this(parent, style, null, true);
    }

    /**
     * Uses a new render core and a shared GL context with the given preferences.
     */
    public C3DOnscreen(final Composite parent, int flags, IC3DPreferencesCallback pcb) {
        this(parent, flags, null, true, pcb);
    }

    public C3DOnscreen(final Composite parent, int flags, C3DRenderCore c3dCore) {
        this(parent, flags, c3dCore, true);
    }

    /**
     * Preferences default to C3DJavaPreferences under the "_onscreen" key.
     */
    public C3DOnscreen(final Composite parent, int flags, C3DRenderCore c3dCore, boolean shareContext) {
        this(parent, flags, c3dCore, shareContext, C3DJavaPreferences.get("_onscreen"), true);
    }

    public C3DOnscreen(final Composite parent, int flags, C3DRenderCore c3dCore, boolean shareContext, IC3DPreferencesCallback pcb) {
        this(parent, flags, c3dCore, shareContext, pcb, true);
    }

    /**
     * The order matters: the GL pixel format is fixed in init, then the context is made current
     * while C3DContext is built and set up, and it is released before any listener can trigger
     * rendering.
     */
    public C3DOnscreen(final Composite parent, int flags, C3DRenderCore c3dCore, boolean shareContext, IC3DPreferencesCallback pcb, boolean forEditor) {
        // SWT neither clears the background nor repaints the whole control on resize, because GL
        // drawing covers the area; resize adds a repaint only when the control shrinks.
        super(parent, flags | SWT.NO_REDRAW_RESIZE | SWT.NO_BACKGROUND);
        // With sharing, getSharedCanvas supplies a canvas whose GL context this one shares; null
        // gives the canvas its own context.
        C3DOnscreen shareCanvas = shareContext ? C3DUtilities.getSharedCanvas(this) : null;
        init(initAndConvertCaps(), shareCanvas);
        doSwapBuffers = getGLData().doubleBuffer;
        clientArea = getClientArea();
        C3DRenderHostRegistry.registerHost(this, shareCanvas);
        makeContextCurrent();

        // Without a supplied core, a new one with the default flags is created and its units are
        // created before the context uses it.
        if (c3dCore == null) {
            c3dCore = new C3DRenderCore(C3DContext.DEFAULT_FLAGS);
            c3dCore.createUnits();
        }
        c3dcontext = new C3DContext(this, c3dCore, pcb);
        c3dcontext.setupContext(forEditor);
        releaseContext();
        
        // our dispose listener has to run before the already registered ones
        Listener[] disposeListeners = getListeners(SWT.Dispose);
        // SWT notifies listeners in the order they were added, so all current dispose listeners
        // are removed, disposeInternal's listener is added, and the old ones are added back behind
        // it.
        for (Listener l : disposeListeners) {
            removeListener(SWT.Dispose, l);
        }
        
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                disposeInternal();
            }
        });
        for (Listener l : disposeListeners) {
            addListener(SWT.Dispose, l);
        }

        // Paint events do not draw directly; they only queue a redraw on the Animator, so drawing
        // happens on the OpenGL thread.
        this.addPaintListener(paintListener = new PaintListener() {
            public void paintControl(PaintEvent e) {
                requestRedraw();
            }
        });
        this.addControlListener(controlListener = new ControlAdapter() {
                    public void controlResized(ControlEvent e) {
                        resize();
                    }
                });
        // Focus makes this canvas's context the global focus context and its preferences the
        // current ones, and points the bookmark save handler at this canvas's bookmarks menu when
        // render-mode actions are set.
        this.addFocusListener(focusListener = new FocusListener() {
                    public void focusGained(FocusEvent e) {
                        setFocusContext();
                        PreferenceConstants.setCurrentPrefs(getC3DContext().getPreferences());
                        if (rma != null) {
                            C3DBookmarkSaveHandler.setCurrentContext(rma.getBookmarksMenu());
                        }
                    }

                    public void focusLost(FocusEvent e) {
                    }
                });
        this.addMouseTrackListener(trackListener = new MouseTrackAdapter() {
                    public void mouseEnter(MouseEvent e) {
                    }

                    public void mouseExit(MouseEvent e) {
                        // Clears the hit so a position from outside the canvas is not kept after
                        // the pointer leaves.
                        terrainCursor.reset();
                    }
                });
        this.addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                C3DOnscreen.this.mouseMove(UIVector.fromSWT(e.x, e.y));
            }
        });
        // A second focus listener: gaining focus claims camera navigation and tool dispatch for
        // this canvas, and losing it gives up navigation.
        addFocusListener(tdFocusListener = new FocusListener() {
            public void focusLost(FocusEvent e) {
                resetTargetNav();
            }
            public void focusGained(FocusEvent e) {
                setTargetNav();
                setTargetTD();
            }
        });

        // Entering the canvas with the mouse also claims both targets, so HID input follows the
        // pointer even before the canvas has focus.
        addMouseTrackListener(tdTrackListener = new MouseTrackListener() {
            public void mouseHover(MouseEvent e) {
            }
            public void mouseExit(MouseEvent e) {
            }
            public void mouseEnter(MouseEvent e) {
                setTargetTD();
                setTargetNav();
            }
        });

        HIDTargetManager.getDefault().registerControl(this, false);
        dndRedrawListener = new DnDRedraw();
        // DND event types: drag start (2008), drag over (2004), drag end (2000)
        Display.getDefault().addFilter(2008, dndRedrawListener);
        Display.getDefault().addFilter(2004, dndRedrawListener);
        Display.getDefault().addFilter(2000, dndRedrawListener);

        animator = new Animator(this);
        // The first run waits animationDelay milliseconds, then the Animator runs every ANIM_DELAY
        // (20) ms until the timer is cancelled.
        animTimer.schedule(animator, c3dcontext.animationDelay, ANIM_DELAY);
        // A scroll manager exists only when H_SCROLL or V_SCROLL is in the flags; otherwise
        // scrollManager stays null and every scroll call below is skipped.
        if ((flags & (SWT.H_SCROLL | SWT.V_SCROLL)) != 0) {
            scrollManager = new C3DScrollManager(this);
        }
        // Queues the first frame without blocking the constructor.
        doRedraw(Exec.ASYNC);
    }

    /**
     * Display filter that, during drag-and-drop, forwards the pointer position to this canvas as a
     * synthetic MouseMove and then draws a frame synchronously, so the terrain cursor and tools
     * follow a drag.
     */
    class DnDRedraw implements Listener {

        /**
         * True only while a drag-start event is being handled; during that time doRedrawLegacy
         * drops ASYNC requests, except on macOS.
         */
        boolean dragging;

        public void handleEvent(Event event) {
            dragging = event.type == 2008; // DND drag start
            Event de = new Event();
            // Maps the event point from display coordinates into this canvas's coordinates so it
            // can be tested against the client area.
            Point point = event.display.map(null, C3DOnscreen.this, new Point(event.x, event.y));
            if (C3DOnscreen.this.getClientArea().contains(point)) {
                de.x = point.x;
                de.y = point.y;
                de.display = event.display;
                de.time = event.time;
                de.type = SWT.MouseMove;
                de.widget = C3DOnscreen.this;
                // The synthetic event is passed straight to this canvas's MouseMove listeners,
                // which include the one that updates terrainCursor.
                for (Listener l : C3DOnscreen.this.getListeners(SWT.MouseMove)) {
                    l.handleEvent(de);
                }
                // Drawn synchronously so the frame is shown during the drag; for a drag start,
                // dragging is still true here, so any ASYNC request made meanwhile is dropped.
                C3DOnscreen.this.doRedraw(Exec.SYNC);
            }
            dragging = false;
        }
    }

    /**
     * Recomputes the terrain hit for the given position; a redraw is requested only when useHeadup
     * is true, which it never is in this class.
     */
    public void mouseMove(UIVector vc) {
        terrainCursor.reset();
        c3dcontext.calculateTerrainIntersection(vc, true, true, terrainCursor);
        if (useHeadup()) {
            requestRedraw();
        }
    }

    //Panorama
    public void setRenderEquirect(boolean equirect) {
        // The renderer is created once and kept when the mode is turned off again; disposeInternal
        // disposes it.
        this.renderEquirect = equirect;
        if (this.renderEquirect && this.equiRectRenderer == null) {
            this.equiRectRenderer = new C3DEquiRectRenderer(c3dcontext);
        }
    }

    /**
     * Runs ahead of the other dispose listeners; it returns at once when c3dcontext is null.
     * Otherwise it stops the Animator and timer first so no new frames are scheduled, then frees
     * GL resources with the context current, and removes listeners and display filters before
     * releasing the context in the finally block.
     */
    protected void disposeInternal() {
        if (c3dcontext == null) {
            return;
        }
        makeContextCurrent();
        if (animator != null) {
            animator.cancel();
        }
        animTimer.cancel();
        headup.disposeThisAndAllChildren();
        compass.disposeThisAndAllChildren();
        axes.disposeThisAndAllChildren();
        try {
            GL4 gl = getGL();

            if (equiRectRenderer != null) {
                equiRectRenderer.dispose(gl);
                equiRectRenderer = null;
            }

            C3DUtilities.doDisposeList(gl);

            // GLSL programs are disposed only when isHostSharing reports false, so canvases that
            // share a context keep the programs they still use.
            if (!C3DRenderHostRegistry.isHostSharing(this)) {
                C3DShaderRegistry.disposeGLSLPrograms(this, gl);
            }

            C3DRenderHostRegistry.unregisterHost(this);
            c3dcontext.doDisposeList(gl);

            if (c3dcontext != null) {
                c3dcontext.disposeContext();
                c3dcontext.doDisposeList(gl);
                c3dcontext = null;
            }
            C3DUtilities.doDisposeList(gl);
            // Leak dump runs after every dispose list has been processed, so it lists only objects
            // still tracked at that point.
            dumpLeaksDbgFile();

            removePaintListener(paintListener);
            removeControlListener(controlListener);
            removeFocusListener(focusListener);
            removeMouseTrackListener(trackListener);
            removeFocusListener(tdFocusListener);
            removeMouseTrackListener(tdTrackListener);
            resetTargetNav();
            HIDTargetManager.getDefault().unregisterControl(this);
            Display disp = Display.getDefault();
            disp.removeFilter(2008, dndRedrawListener);
            disp.removeFilter(2004, dndRedrawListener);
            disp.removeFilter(2000, dndRedrawListener);
        } finally {
            releaseContext();
        }

        if (scrollManager != null) {
            scrollManager.dispose();
            scrollManager = null;
        }

        rma = null;
    }

    /**
     * When DBG_LEAKS is on, appends a section for this canvas to a fixed local debug file, listing
     * each tracked named object and handle with its recorded trace, then C3DNode's own leak list;
     * write errors are ignored.
     */
    private void dumpLeaksDbgFile() {
        if (C3DGLNamedObject.DBG_LEAKS) {
            try {
                try (BufferedWriter dbgOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("C:\\dev\\debugLeaks.txt", true), StandardCharsets.UTF_8))) {
                    final String nl = System.lineSeparator();
                    dbgOut.write("--- Context " + C3DOnscreen.this.hashCode() + " - leaked objects ---" + nl);
                    if (C3DGLNamedObject.DBG_LEAKS) {
                        if (C3DGLNamedObject.dbgLeaksObject != null && !C3DGLNamedObject.dbgLeaksObject.isEmpty()) {
                            dbgOut.write("[C3DGLNamedObject]" + nl);
                            for (Map.Entry<C3DGLNamedObject, String> l : C3DGLNamedObject.dbgLeaksObject.entrySet()) {
                                dbgOut.write("Class=" + l.getKey().getClass().getSimpleName() + ", OID=" + l.getKey().getObjectID() + ", Trace=" + l.getValue() + nl);
                            }
                            dbgOut.write(nl);
                        }
                        if (C3DGLNamedObject.dbgLeaksHandle != null && !C3DGLNamedObject.dbgLeaksHandle.isEmpty()) {
                            dbgOut.write("[C3DGLHandle]" + nl);
                            for (Map.Entry<C3DGLHandle, String> l : C3DGLNamedObject.dbgLeaksHandle.entrySet()) {
                                dbgOut.write("NamedObject: Class=" + l.getKey().getNamedObject().getClass().getSimpleName() + ", OID=" + l.getKey().getNamedObject().getObjectID() + ", Trace=" + l.getValue() + nl);
                            }
                            dbgOut.write(nl);
                        }
                    }
                    C3DNode.dumpLeaksToFile(dbgOut);
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void grab(IC3DGrabber actionToRunWithinOpenGLThread, Exec exec) {
        // Grabbers are queued and consumed by the next frame. doRedrawCore with exception false
        // makes a SYNC grab wait without a time limit until that frame has run or was skipped.
        grabbers.addGrabber(actionToRunWithinOpenGLThread);
        // Grabbers are consumed only by a frame that passes GLRedraw's skip check, so after a
        // skipped frame they stay queued for the next rendered frame.
        doRedrawCore(exec, false, glRedraw);
    }

    /**
     * True when either stored dimension is zero or negative; such a viewport blocks legacy redraws
     * and GL rendering and makes getAspectRatio return 1.
     */
    protected boolean viewportTooSmall() {
        if (clientArea.width > 0 && clientArea.height > 0) {
            return false;
        }
        return true;
    }

    /**
     * Per-pass hooks that GLRedraw.render calls with the pass index around each scene render; both
     * do nothing here and are meant to be overridden.
     */
    protected void preRender(GL4 gl, int pass, MatricesStack mstack, IImmutableState istate) {
    }

    protected void postRender(GL4 gl, int pass, MatricesStack mstack, IImmutableState istate) {
    }

    /**
     * A double-buffered surface shows the frame by swapping; a single-buffered one needs glFlush
     * so queued commands reach the visible buffer.
     */
    final void flushOrSwapBuffer(GL4 gl) {
        if (doSwapBuffers) {
            swapBuffers();
        } else {
            gl.glFlush();
        }
    }

    /**
     * With a positive animationDelay the key frame is handed to the Animator; otherwise it is
     * applied at once on the calling thread and its listeners run right away.
     */
    public void schedule(KeyFrame kf) {
        if (c3dcontext.animationDelay > 0) {
            animator.schedule(kf, c3dcontext.animationDelay);
        } else {
            kf.set();
            kf.runListeners();
        }
    }

    public boolean isAnimationRunning() {
        return !animator.isIdle();
    }

    //-----------------------------------------------------------------------
    private static GLCapabilities initCaps() {
        JOGLLoaderAction.init();
        warnAboutNahimic();
        // explicitly set required GL Profile 4
        final GLProfile prof = GLProfile.get("GL4");
        GLCapabilities caps = new GLCapabilities(prof);

        boolean doAutoSwapBufferMode = true;
        if (System.getProperty(F_SINGLE_BUFFER) != null) {
            doAutoSwapBufferMode = false;
        }

        int numSamples = 0;
        // An absent property makes parseInt throw, so numSamples stays 0; for example
        // -Dglmultisampling=4 gives 4 samples unless limitNumSamples returns 0.
        try {
            numSamples = limitNumSamples(Integer.parseInt(System.getProperty(F_MULTI_SAMPLING)));
        } catch (Throwable t) {
        }

        final int red_bits = 8;
        final int green_bits = 8;
        final int blue_bits = 8;
        final int alpha_bits = 8;
        final int stencil_bits = 8;
        final int depth_bits = 24;

        caps.setAlphaBits(alpha_bits);
        caps.setRedBits(red_bits);
        caps.setGreenBits(green_bits);
        caps.setBlueBits(blue_bits);
        caps.setStencilBits(stencil_bits);
        caps.setDepthBits(depth_bits);
        caps.setDoubleBuffered(doAutoSwapBufferMode);
        // GL quality
        caps.setSampleBuffers(numSamples > 0);
        caps.setNumSamples(numSamples);
        return caps;
    }

    /**
     * Only on Windows, only once per JVM, and only when double buffering is in use; the check runs
     * as a background Eclipse Job and logs a localized warning if the service is found running.
     */
    private static void warnAboutNahimic() {
        if (Version.getOS() != Version.OS.WINDOWS) {
            return;
        }
        if (CHECKED_NAHIMIC.getAndSet(true)) {
            return;
        }
        if (System.getProperty(F_SINGLE_BUFFER) != null) {
            return; //no need to warn
        }

        String jobName = I18N.CHECK_FOR_NAHIMIC.value();
        Job.create(jobName, (IProgressMonitor monitor) -> {
            if (nahimicServiceRunning()) {
                final String msg = I18N.NAHIMIC_WARNING_AND_SOLUTION.value();
                log.warning(msg);
            }
        }).schedule();
    }

    /**
     * Runs the Windows sc query command for one service, waits for it to finish, and looks at the
     * first output line starting with STATE: STOPPED gives false and any other state true. No
     * STATE line or any exception also gives false.
     */
    private static boolean nahimicServiceRunning() {
        try {
            String command = "sc query NahimicService";
            Process pr = Runtime.getRuntime().exec(command);
            pr.waitFor();
            try (InputStream stream = pr.getInputStream()) {
                try (InputStreamReader reader = new InputStreamReader(stream)) {
                    try (BufferedReader bufReader = new BufferedReader(reader)) {
                        for (String line = bufReader.readLine(); line != null; line = bufReader.readLine()) {
                            if (line.trim().startsWith("STATE")) {
                                if (line.trim().endsWith("STOPPED")) {
                                    return false;
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            pr.getOutputStream().close();
            pr.getErrorStream().close();
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * On the first call it decides once whether to force multisampling off: that happens only when
     * C3DGLVersion.isINTEL() is true and the override property is absent. After that, for example,
     * 4 becomes 0 on such a setup and stays 4 on any other.
     */
    static int limitNumSamples(int numSamples) {
        if (limitSamples == null) {
            if (C3DGLVersion.isINTEL()) {
                String f = System.getProperty(F_MULTI_SAMPLING_INTEL);
                if (f == null) {
                    limitSamples = new AtomicBoolean(true);
                } else {
                    limitSamples = new AtomicBoolean(false);
                }
            } else {
                limitSamples = new AtomicBoolean(false);
            }
        }
        return limitSamples.get() ? 0 : numSamples;
    }

    /**
     * Copies the GL capabilities into SWT GLData field by field; the accumulation sizes come from
     * the capability defaults because initCaps never sets them, and the sample-buffer flag becomes
     * 1 or 0.
     */
    private static GLData initAndConvertCaps() {
        GLCapabilities caps = initCaps();
        GLData glData = new GLData();
        glData.depthSize = caps.getDepthBits();
        glData.doubleBuffer = caps.getDoubleBuffered();
        glData.redSize = caps.getRedBits();
        glData.blueSize = caps.getBlueBits();
        glData.greenSize = caps.getGreenBits();
        glData.alphaSize = caps.getAlphaBits();
        glData.accumRedSize = caps.getAccumRedBits();
        glData.accumGreenSize = caps.getAccumGreenBits();
        glData.accumBlueSize = caps.getAccumBlueBits();
        glData.accumAlphaSize = caps.getAccumAlphaBits();
        glData.sampleBuffers = caps.getSampleBuffers() ? 1 : 0;
        glData.samples = caps.getNumSamples();
        glData.stencilSize = caps.getStencilBits();
        glData.stereo = caps.getStereo();
        return glData;
    }

    /**
     * Pans the camera in its screen plane by a pixel delta and fires a camera change.
     */
    public void addToTracking(float dx, float dy, final boolean finished) {
        Camera cam = c3dcontext.getCamera();

        // The visible height at the camera distance is 2 × tan(fov/2) × distance; for a 60° view
        // at distance 100 this is about 115.5, and a 1000-pixel-wide view then moves 0.1155 units
        // per pixel.
        double fovFactor = 0.5;
        double ysize = Math.tan(MathUtilities.deg2rad(cam.angleOfView)
                                *fovFactor)
                *cam.getDistance()*2;
        // both axes are scaled by the viewport width
        double scale = ysize/getWidth();
        double fPitch = MathUtilities.deg2rad(cam.getRotate().x());
        double fYaw = MathUtilities.deg2rad(cam.getRotate().y());
        // With pitch and yaw 0 the move is (scale·dx, scale·dy, 0); with yaw 90° a horizontal drag
        // moves along −Z instead of X, and a nonzero pitch splits a vertical drag between height
        // and the horizontal view direction.
        cam.getTranslateWC().addEq(
                scale*(Math.cos(fYaw)*dx + Math.sin(fPitch)*Math.sin(fYaw)*dy),
                scale*Math.cos(fPitch)*dy,
                scale*(-Math.sin(fYaw)*dx + Math.sin(fPitch)*Math.cos(fYaw)*dy));
        fireCam(finished);
    }

    /**
     * Orbits the camera around its point of interest: dx is added to the x rotation and dy to the
     * y rotation, both wrapped, and the camera is placed again at its unchanged distance from the
     * point read before the angles changed. With rotate disabled nothing happens and no redraw is
     * requested.
     */
    public void addToRotation(float dx, float dy, final boolean finished) {
        Camera cam = c3dcontext.getCamera();
        if (cam.disableRotate()) return;
        double[] poi = cam.getPoIWC().c;

        C3DRotateXYZ rot = cam.getRotate();
        rot.x(wrapDegrees(rot.x() + dx));
        rot.y(wrapDegrees(rot.y() + dy));

        double dist = cam.getDistance();
        double pitchrad = MathUtilities.deg2rad(-cam.getRotate().x());
        double yawrad = MathUtilities.deg2rad(cam.getRotate().y());

        Vector3D newPos = cam.getTranslateWC();
        // Pitch is negated before use; for distance 10, yaw 0 and an x rotation of 30°, the camera
        // ends at the PoI plus (0, −5, 8.66).
        newPos.set(poi[0] + dist*Math.cos(pitchrad)*Math.sin(yawrad),
                poi[1] + dist*Math.sin(pitchrad),
                poi[2] + dist*Math.cos(pitchrad)*Math.cos(yawrad));

        fireCam(finished);
    }

    /**
     * Turns the camera in place: only the angles change and the position stays, unlike
     * addToRotation, which moves the camera around its PoI.
     */
    public void addToLookaround(float dx, float dy, final boolean finished) {
        Camera cam = c3dcontext.getCamera();
        if (cam.disableRotate()) {
            return;
        }
        C3DRotateXYZ rot = cam.getRotate();
        rot.x(wrapDegrees(rot.x() + dx));
        rot.y(wrapDegrees(rot.y() + dy));
        fireCam(finished);
    }

    public void addToZoom(float deltaZoom, Vector3Df dir, final boolean fixed, final boolean finished) {
        Camera cam = c3dcontext.getCamera();
        double distance = cam.getDistance();
        // The step grows with the square root of the distance, passed through MathUtilities.clamp
        // with bounds 0.5 and 2.5; at distance 100 the factor is 2, so a deltaZoom of −0.1 gives
        // dl = 0.2 and a new distance of 80, which moves the camera by af = −20.
        double dl = -MathUtilities.clamp(0.5, 2.5, Math.sqrt(distance)/5) * deltaZoom;
        // Capping dl at 0.9 keeps the factor 1 − dl at 0.1 or more, so the distance never reaches
        // zero or changes sign.
        dl = Math.min(dl, 0.9);
        double af;
        // In fixed mode the distance is left as it is and only the camera position moves, so the
        // PoI moves together with it.
        if (fixed) {
            af = -dl*distance;
        } else {
            cam.setDistance(distance*(1 - dl));
            af = cam.getDistance() - distance;
        }
        if (dir == null) {
            dir = cam.getNegatedViewVector();
        } else {
            //adjust af to project to viewVector
            double visc = dir.dot(cam.getNegatedViewVector());
            // Dividing by the cosine between dir and the view vector keeps the move's component
            // along the view equal to af; at a cosine of 0.5 the move along dir is doubled.
            af /= visc;
        }
        //Move in the direction of the camera - so we don't rotate the PoI
        cam.getTranslateWC().addEq(af*dir.x(), af*dir.y(), af*dir.z());
        fireCam(finished);
    }

    /**
     * Maps six-axis HID input to a camera move for the given mode. The inner calls pass
     * finished=false, so the terrain camera and the camera listeners are handled only once, by the
     * final fireCam with the caller's flag. A mode not listed here only fires the camera change.
     */
    public void navigate(NavigationMode navMode, float x, float y, float z, float rx, float ry, float rz, boolean finished) {
        Camera cam = c3dcontext.getCamera();
        if (cam.disableRotate()) {
            rx = 0;
            ry = 0;
        }

        // CAMERA turns in place and pans with (x, −z); OBJECT pans with the signs flipped, orbits,
        // and zooms by y relative to the view height; HELICOPTER moves in the yaw-rotated
        // horizontal plane, scaled by the scene size.
        switch (navMode) {

            case CAMERA:
                C3DRotateXYZ rot = cam.getRotate();
                rot.x(wrapDegrees(rot.x() + rx));
                rot.y(wrapDegrees(rot.y() + ry));
                this.addToTracking(x, -z, false);

                this.addToZoom(y, null, false, false);
                break;
            case OBJECT:
                this.addToTracking(-x, z, false);

                this.addToRotation(-rx, -ry, false);

                this.addToZoom(-y/this.getHeight(), null, false, false);
                break;
            case HELICOPTER:
                Vector3D pos = cam.getTranslateWC();

                double zoomScale;
                C3DBoundingBox bbox = getC3DContext().getVisibleObjectsBoundingBox();
                if (bbox.isValid()) {
                    double widthX = Math.max(bbox.ext[3] - bbox.ext[0],
                            bbox.ext[5] - bbox.ext[2]);
                    //Height of the camera above the target
                    double camHeight = Math.abs(pos.c[1] - getOrigin().render2wcY(getC3DContext().getVisibleObjectsBoundingBox().ext[1]));
                    // Larger and higher scenes move faster: with the camera 1000 above the box's
                    // ext[1] and a width of 500, ln(1.01 + 50) + 1000/500 ≈ 5.93. Without a valid
                    // visible bounding box the scale is 1.
                    zoomScale = Math.log(1.01 + camHeight*widthX/10000) + camHeight/500;
                } else {
                    zoomScale = 1d;
                }
                x *= zoomScale;
                y *= zoomScale;
                z *= zoomScale;

                rot = cam.getRotate();
                rot.x(wrapDegrees(rot.x() + rx));
                rot.y(wrapDegrees(rot.y() + ry));
                double fYaw = MathUtilities.deg2rad(cam.getRotate().y());
                pos.addEq(x*Math.cos(fYaw) + z*Math.sin(fYaw),
                        y,
                        -x*Math.sin(fYaw) + z*Math.cos(fYaw));
                break;
        }
        fireCam(finished);
    }

    /**
     * Takes the camera position in render coordinates and sets its y to the highest terrain sample
     * beneath it, over every terrain whose 2D bounding box contains the camera; each sample is
     * taken under the sampler's lock after setupEnv. If no terrain covers the camera, the y of
     * world height 0 is used.
     */
    private void calculateTerrainCamera() {
        terrainCamera = c3dcontext.getCamera().getTranslate(getOrigin());
        // −Float.MAX_VALUE marks that no terrain has been sampled yet, so the first sample always
        // wins in Math.max.
        terrainCamera.c[1] = -Float.MAX_VALUE;
        for (IC3DObject terrainObject : c3dcontext.getTerrainObjects()) {
            assert terrainObject instanceof IC3DTerrain;
            IC3DSampler sampler = ((IC3DTerrain) terrainObject).getSampler();
            C3DBoundingBox bbox = terrainObject.getBoundingBox();
            if ((bbox != null) && bbox.contains2d(terrainCamera)) {
                synchronized (sampler.getLock()) {
                    sampler.setupEnv();
                    terrainCamera.c[1] = Math.max(terrainCamera.c[1],
                            getOrigin().wc2renderY(((IC3DTerrain) terrainObject).getYOffset() + sampler.sample(terrainCamera.c[0], terrainCamera.c[2])));
                }
            }
        }
        if (terrainCamera.c[1] == -Float.MAX_VALUE) {
            terrainCamera.c[1] = getOrigin().wc2renderY(0.0);
        }
    }

    /**
     * A finished move recomputes the terrain camera, notifies camera listeners and ends tumbling;
     * an unfinished one only marks tumbling. Both update the scroll bars and request a redraw.
     */
    public void fireCam(final boolean finished) {
        if (finished) {
            calculateTerrainCamera();
            c3dcontext.getCamera().fireValuesChanged();
            c3dcontext.setTumbling(false);
        } else {
            c3dcontext.setTumbling(true);
        }
        if (scrollManager != null) {
            scrollManager.cameraChanged();
        }
        requestRedraw();
    }

    /**
     * Queues a zero-delay redraw key frame on the Animator; a request made before the constructor
     * creates the Animator is dropped.
     */
    public void requestRedraw() {
        if (animator != null) {
            animator.schedule(new RedrawKeyFrame(), 0);
        }
    }

    /**
     * Folds an angle into [−180, 180] in steps of 360: 190 becomes −170, −200 becomes 160, and
     * ±180 are kept as they are.
     */
    private static float wrapDegrees(float degrees) {
        if (degrees >= 0) {
            while (degrees > 180) {
                degrees -= 360;
            }
        } else {
            while (degrees < -180) {
                degrees += 360;
            }
        }
        return degrees;
    }

    public void updateScrollManager() {
        if (scrollManager != null) {
            scrollManager.cameraChanged();
        }
    }

    /**
     * Invalidates the whole client area including children, which leads to a paint event and so to
     * requestRedraw.
     */
    public void redraw() {
        Rectangle ca = getClientArea();
        super.redraw(ca.x, ca.y, ca.width, ca.height, true);
    }

    /**
     * Every public redraw request goes through the legacy path, which uses a bounded wait and
     * throttling.
     */
    public void doRedraw(Exec exec) {
        doRedrawLegacy(exec);
    }

    /**
     * Off macOS, ASYNC requests are dropped while a drag start is being handled; a too-small
     * viewport draws nothing; and while a frame is in progress a SYNC request becomes ASYNC, so it
     * queues a later frame instead of waiting on or re-entering the current one.
     */
    @Deprecated
    private synchronized void doRedrawLegacy(Exec exec) {
        if (Version.getOS() != Version.OS.MACOSX) {
            if (dndRedrawListener != null && dndRedrawListener.dragging) {
                if (exec == Exec.ASYNC) {
                    return;
                }
            }
        }
        if (viewportTooSmall()) {
            return;
        }
        if (rendering) {
            exec = Exec.ASYNC;
        }
        doRedrawCore(exec, true, glRedrawLegacy);
    }

    /**
     * The exception flag selects the bounded wait (timeout) or an unbounded one for SYNC. For
     * ASYNC, the time the dispatch call takes also updates timeout. Any error is logged rather
     * than passed to the caller.
     */
    private synchronized void doRedrawCore(Exec exec, boolean exception, Runnable runnable) {
        try {
            switch (exec) {
                case SYNC:
                    doRedrawSync(exception, runnable);
                    break;
                case ASYNC:
                    long t = System.currentTimeMillis();
                    doRedrawAsync(runnable);
                    timeout = Math.max(150, 2*(System.currentTimeMillis() - t));
                    break;
            }
        } catch (Throwable t) {
            log.severe("Error while rendering.", t);
        }
    }
    /**
     * Public synchronous redraw that uses GLRedraw directly, skipping the legacy throttle, and
     * waits without a time limit.
     */
    public void doRedrawSync() {
        doRedrawSync(false, glRedraw);
    }

    /**
     * On the OpenGL thread the runnable runs inline, because posting to that thread and then
     * waiting would block the thread that has to run it. Elsewhere a new latch is created before
     * posting, and after a bounded wait timeout becomes twice the wait, at least 150 ms. For
     * example, a wait that hits a 200 ms limit raises it to 400.
     */
    private synchronized void doRedrawSync(boolean exception, Runnable runnable) {
        if (C3DUtilities.isOpenGLThread()) {
            runnable.run();
        } else {
            syncLatch = new CountDownLatch(1);
            long t = System.currentTimeMillis();
            doRedrawAsync(runnable);
            try {
                if (exception) {
                    syncLatch.await(timeout, TimeUnit.MILLISECONDS);
                    timeout = Math.max(150, 2*(System.currentTimeMillis() - t));
                } else {
                    syncLatch.await();
                }
            } catch (InterruptedException e) {
                log.severe("Error: Interruption while waiting for redraw.", e);
            }
        }
    }

    /**
     * The parameter hides the glRedraw field, so the caller decides which runnable is posted to
     * the OpenGL thread.
     */
    private void doRedrawAsync(Runnable glRedraw) {
        C3DUtilities.runOnOpenGLThread(glRedraw);
    }

    /**
     * Width and height come from the stored clientArea, converted from SWT to GL units by
     * UIScalar.
     */
    public float getWidth() {
        return UIScalar.fromSWT(clientArea.width).getGL();
    }

    public float getHeight() {
        return UIScalar.fromSWT(clientArea.height).getGL();
    }

    @Override
    public float getAspectRatio() {
        // Returning 1 for an empty viewport avoids dividing by a zero height.
        if (viewportTooSmall()) {
            return 1;
        }
        return getWidth()/getHeight();
    }

    @Override
    public org.welrano.lib3d2.C3DContext getC3DContext() {
        return c3dcontext;
    }

    @Override
    public void setSnapshotSettings(SnapshotSettings grabSettings) {
        // Once set, the settings stay in place, and every later grab renders an off-screen frame
        // with them instead of reading the back buffer.
        this.grabSettings = grabSettings;
    }

    /**
     * Builds one Frame and hands the same instance to each queued grabber. With snapshot settings
     * the scene is rendered off-screen at the requested size and sampling level, with the chosen
     * overlays added. Without settings the current back buffer is read.
     */
    protected void doGrab(List<IC3DGrabber> grabbers) {
        Frame frame = null;
        if (grabSettings != null) {
            C3DNode[] customChildren = C3DNode.EMPTY_C3DNODES;
            if (grabSettings.showHeadup) {
                customChildren = (C3DNode[]) ArrayUtilities.append(customChildren, headup);
            }
            if (grabSettings.showCompass) {
                customChildren = (C3DNode[]) ArrayUtilities.append(customChildren, compass);
            }
            if (grabSettings.showAxes) {
                customChildren = (C3DNode[]) ArrayUtilities.append(customChildren, axes);
            }
            C3DFrameRenderer r = new C3DFrameRenderer(grabSettings.size, grabSettings.fsaaLevel);
            Camera c = getC3DContext().getCamera();
            boolean oldArrow = c.showGizmos();
            boolean oldInfo = c.showInfoDisplay();
            try {
                // Gizmo and info-display flags are switched only for the off-screen frame with
                // change triggers blocked, so no camera listener sees the temporary values;
                // allowChangeTrigger runs in the finally block.
                c.preventChangeTrigger();
                c.setShowGizmos(grabSettings.showGizmos);
                c.setShowInfoDisplay(grabSettings.showHeadup);
                frame = r.getFrame(this, customChildren);
                c.setShowGizmos(oldArrow);
                c.setShowInfoDisplay(oldInfo);
            } finally {
                c.allowChangeTrigger();
            }

            r.dispose();
            getC3DContext().doDisposeList(getGL());
        } else {
            int width = (int) getWidth();
            int height = (int) getHeight();
            // Three bytes per pixel with no row padding, which the pack alignment of 1 set at
            // first viewport setup allows; an 800×600 view needs 1,440,000 bytes.
            ByteBuffer readbuff = BufferUtilities.allocateDirect(3*width*height);
            frame = new RGB8Frame(width, height, 1, readbuff);
            GL4 gl = getGL();
            gl.glFlush();
            // Reads the back buffer because GLRedraw calls doGrab before flushOrSwapBuffer, while
            // it still holds the frame just drawn.
            gl.glReadBuffer(GL4.GL_BACK);
            gl.glReadPixels(0, 0, width, height, GL4.GL_RGB, GL4.GL_UNSIGNED_BYTE, readbuff);
        }
        if (frame != null) {
            for (IC3DGrabber grabber : grabbers) {
                grabber.grab(frame);
            }
        }
        // set the viewport up again on the next render
        doResize = true;
    }

    public static void focusGained(C3DOnscreen view) {
    }

    /**
     * Updates the static focus context shared by all canvases.
     */
    private void setFocusContext() {
        focusContext = getC3DContext();
    }

    /**
     * True only when a scroll manager exists and at least one of its bars is visible.
     */
    public boolean hasScrollbars() {
        if (scrollManager != null) {
            if (scrollManager.isVScrollVisible() || scrollManager.isHScrollVisible()) {
                return true;
            }
        }
        return false;
    }

    public void setRenderModeActions(RenderModeActions allActions) {
        this.rma = allActions;
    }

    public RenderModeActions getRenderModeActions() {
        return this.rma;
    }

    /**
     * IUpdater callback: an SWT invalidate, which ends up in requestRedraw through the paint
     * listener.
     */
    public void redraw(AbstractAdapter<?> src) {
        redraw();
    }

    /**
     * With NO_REDRAW_RESIZE, SWT paints only newly exposed areas, so a shrink in either direction
     * produces no paint event and needs an explicit redraw. Growth needs none, and the new area
     * and doResize are stored in both cases.
     */
    protected void resize() {
        Rectangle ca = getClientArea();

        if ((ca.width < clientArea.width) || (ca.height < clientArea.height)) {
            this.redraw();
        }

        clientArea = ca;
        doResize = true;
    }

    public static C3DContext getFocusContext() {
        return focusContext;
    }

    public Vector3Df getTerrainCursor() {
        return terrainCursor.pos;
    }

    public Vector3Df getTerrainNormal() {
        return terrainCursor.normal;
    }

    public Vector3Df getTerrainCamera() {
        return terrainCamera;
    }

    /**
     * Off the SWT thread, widget state cannot be read, so a fixed name is returned; otherwise the
     * title of the enclosing Shell is used.
     */
    public String toString() {
        if (isDisposed()) {
            return "(*Disposed*)";
        }
        if (!EXE.isSWTThread()) {
            return "View3D";
        }
        return toString(getParent());
    }

    public String getCameraName() {
        return getC3DContext().getCamera().getName();
    }

    /**
     * Walks up the parent chain until it reaches a Shell and returns that Shell's title.
     */
    private static String toString(Composite parent) {
        if (parent instanceof Shell) {
            return ((Shell) parent).getText();
        }
        return toString(parent.getParent());
    }

    /**
     * Collects bounding boxes in an identity set, so the same box instance is counted once. Null
     * means all visible objects, a single object gives its own box, and an Iterable contributes
     * only its C3D objects. Any other argument passes an empty set to the context.
     */
    @ScriptMethod(name = "frame", description = "Frame the given objects.")
    public void frame(@ScriptArgument(name = "objects", description = "The objects to frame or null to frame all objects.", defaultValue = Value.NULL) Object obj) {
        Set<C3DBoundingBox> bbx = new IdentityHashSet<C3DBoundingBox>();
        if (obj == null) {
            for (IC3DObject ob : getC3DContext().getVisibleObjects()) {
                bbx.add(ob.getBoundingBox());
            }
        } else if (obj instanceof IC3DObject) {
            bbx.add(((IC3DObject) obj).getBoundingBox());
        } else if (obj instanceof Iterable<?>) {
            for (Object o : ((Iterable<?>) obj)) {
                if (o instanceof IC3DObject) {
                    bbx.add(((IC3DObject) o).getBoundingBox());
                }
            }
        }
        getC3DContext().frame(bbx);
    }

    @ScriptMethod(name = "snapshot", description = "Take a snapshot of this 3D viweport.")
    public void snapshot(
            @ScriptArgument(name = "filesystemPath", description = "Path to the destination image (must be a filesystem path).") String filesystemPath,
            @ScriptArgument(name = "width", description = "Width of snapshot.", defaultValue = Value.MINUS_1) int width,
            @ScriptArgument(name = "height", description = "Height of snapshot.", defaultValue = Value.MINUS_1) int height) throws ExecutionException {
        if (isDisposed()) {
            return;
        }
        try {
            // Sizes below 16 in either direction, including the −1 defaults, keep whatever
            // snapshot settings were set earlier; if none were set, the back buffer is read.
            if (width >= 16 && height >= 16) {
                SnapshotSettings settings = new SnapshotSettings(new Point(width, height));
                setSnapshotSettings(settings);
            }
            File file = new File(filesystemPath);
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            // The parent directories and the file are created up front, so a path that cannot be
            // written fails here, before any rendering.
            file.createNewFile();
            if (!file.exists()) {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            // A SYNC grab waits without a time limit until the frame has been written through the
            // file grabber; any failure is wrapped in ExecutionException.
            grab(new C3DFileGrabber(file), Exec.SYNC);
        } catch (final Throwable t) {
            throw new ExecutionException("Unable to do snapshot", t);
        }
    }

    @ScriptMethod(name = "setCameraPosition", description = "Sets the camera position in world coordinates.")
    public void setCameraPosition(@ScriptArgument(name = "x", description = "X coordinate.") float x,
            @ScriptArgument(name = "y", description = "Y coordinate.") float y,
            @ScriptArgument(name = "z", description = "Z coordinate.") float z) {
        Camera cam = getC3DContext().getCamera();
        // Writes world coordinates directly, and only fireValuesChanged tells listeners about it.
        cam.getTranslateWC().set(x, y, z);
        cam.fireValuesChanged();
    }

    @ScriptMethod(name = "setCameraRotation", description = "Sets the camera rotation in degrees.")
    public void setCameraRotation(@ScriptArgument(name = "x", description = "X axis rotation.") float x,
            @ScriptArgument(name = "y", description = "Y axis rotation.") float y,
            @ScriptArgument(name = "z", description = "Z axis rotation.") float z) {
        Camera cam = getC3DContext().getCamera();
        // The angles are stored exactly as given, without wrapping into [−180, 180].
        cam.getRotate().set(x, y, z);
        cam.fireValuesChanged();
    }

    @ScriptMethod(name = "setCameraAngleOfView", description = "Sets the camera angle of view in degrees.")
    public void setCameraAngleOfView(@ScriptArgument(name = "angle", description = "Angle of view.") float angle) {
        Camera cam = getC3DContext().getCamera();
        cam.setAngleOfView(angle);
    }

    @ScriptMethod(name = "setCameraPerspective", description = "Sets the camera to perspective mode.")
    public void setCameraPerspective(@ScriptArgument(name = "perspective", description = "Set camera to perspective mode.", defaultValue = Value.TRUE) boolean perspective,
            @ScriptArgument(name = "animate", description = "If true, the camera smoothly moves to the new location.", defaultValue = Value.TRUE) boolean animate) {
        Camera cam = getC3DContext().getCamera();
        cam.setPerspective(perspective);
        // An animated change only queues a redraw; otherwise the call waits, with the bounded
        // timeout, for the frame.
        doRedraw(animate ? Exec.ASYNC : Exec.SYNC);
    }

    @ScriptMethod(name = "getCameraPosition", description = "Gets the camera position in world coordinates.")
    public double[] getCameraPosition() {
        return getC3DContext().getCamera().getTranslateWC().c;
    }

    @ScriptMethod(name = "getCameraPoI", description = "Gets the camera point of interest in world coordinates.")
    public double[] getCameraPoI() {
        return getC3DContext().getCamera().getPoIWC().c;
    }

    @ScriptMethod(name = "setCameraPoI", description = "Sets the camera point of interest in world coordinates. "
            + "Camera positioned using PoI and the PoI distance")
    public void setCameraPoI(
            @ScriptArgument(name = "pos", description = "[x, y, z] position of the camera's point of interest") List<Double> pos) {
        C3DContext ctx = getC3DContext();
        // Changes are made on a new camera state, and only applyCameraState at the end moves the
        // camera; pos must hold at least three values.
        C3DCameraState state = ctx.getCamera().newCameraState();

        Matrix4x4f modelviewMatrix = Matrix4x4f.identity();
        Matrix4x4f temp = new Matrix4x4f();
        modelviewMatrix.rotate(MathUtilities.deg2rad(state.getRotate().x()),
                1.0, 0.0, 0.0, temp);
        modelviewMatrix.rotate(MathUtilities.deg2rad(state.getRotate().y()),
                0.0, 1.0, 0.0, temp);

        double fPitch = MathUtilities.deg2rad(-state.getRotate().x());
        double fYaw = MathUtilities.deg2rad(state.getRotate().y());
        Vector3D translatePosition = state.getTranslateWC();

        // The camera is put at the state's distance from the PoI using the state's pitch and yaw,
        // the same placement as addToRotation. The PoI is in world coordinates, as getCameraPoI
        // returns it.
        translatePosition.set(pos.get(0)
                + state.getDistance() * Math.cos(fPitch) * Math.sin(fYaw),
                pos.get(1) + state.getDistance() * Math.sin(fPitch),
                pos.get(2)
                + state.getDistance() * Math.cos(fPitch) * Math.cos(fYaw));
        // Applied asynchronously, so the camera may not have moved yet when this method returns.
        ctx.applyCameraState(state, Exec.ASYNC);
    }

    @ScriptMethod(name = "setPoIDistance", description = "Sets the point of interest distance directly infront of the camera")
    public void setPoIDistance(@ScriptArgument(name = "distance",
            description = "Desired distance to the PoI.") double distance) {
        Camera cam = getC3DContext().getCamera();
        // Only the distance changes; the camera position is not touched before listeners are
        // notified.
        cam.setDistance(distance);
        cam.fireValuesChanged();
    }

    @ScriptMethod(name = "getCameraRotation", description = "Gets the camera rotation in degrees.")
    public float[] getCameraRotation() {
        return getC3DContext().getCamera().getRotation().c;
    }

    @ScriptMethod(name = "getCameraAngleOfView", description = "Gets the camera angle of view in degrees.")
    public double getCameraAngleOfView() {
        return getC3DContext().getCamera().getAngleOfView();
    }

    @ScriptMethod(name = "getCameraPerspective", description = "Gets the camera perspective mode.")
    public boolean getCameraPerspective() {
        return getC3DContext().getCamera().perspective;
    }

    @ScriptMethod(name = "getBookmarks", description = "Returns all the avoiable camera bookmarks.", returnDescription = "A list of the bookmarks defined in the current scene")
    public List<String> getBookmarks() {
        List<String> bks = new ArrayList<String>();
        try {
            // Copies the names into a new list; any failure returns null rather than an empty
            // list.
            Collection<String> bnames = getC3DContext().getPreferences().getBookmarks().get();
            bks.addAll(bnames);
        } catch (final Exception e) {
            return null;
        }
        return bks;
    }

    @ScriptMethod(name = "addBookmark", description = "Adds the viewport's current location as a bookmark with the given name.")
    public void addBookmark(@ScriptArgument(name = "name", description = "The name of the new bookmark.") String name) {
        try {
            C3DContext context = getC3DContext();
            // Stores the current camera in the named bookmark and then persists the view settings;
            // errors are printed and not passed on.
            C3DBookmarks.Bookmark bk = context.getPreferences().getBookmarks().get(name);
            bk.set(context.getCamera());
            bk.setParentCamera(context.getCamera());
            context.getPreferences().storeViewSettings(context);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @ScriptMethod(name = "restoreBookmark", description = "Sets the viewport's setting's to the specified bookmark.")
    public void restoreBookmark(@ScriptArgument(name = "name", description = "The name camera bookmark to restore.") String name,
            @ScriptArgument(name = "animate", description = "If true, the camera smoothly moves to the new location.", defaultValue = Value.TRUE) boolean animate) {
        try {
            C3DContext context = getC3DContext();
            // Uses getNoAdd for the lookup; without animation the state is applied synchronously
            // and another synchronous redraw follows, and errors are silently ignored.
            C3DCameraState cs = context.getPreferences().getBookmarks().getNoAdd(name);
            context.applyCameraState(cs, animate ? Exec.ASYNC : Exec.SYNC);
            if (!animate) {
                context.renderHost.doRedraw(Exec.SYNC);
            }
            context.getPreferences().storeViewSettings(context);
        } catch (final Exception e) {
        }
    }

    @Override
    public C3DOrigin<?> getOrigin() {
        return c3dcontext.getRenderCore().getOrigin();
    }

    public void addDragSupport(int operations, Transfer[] transferTypes, DragSourceListener listener) {
        DragSource source = new DragSource(this, operations);
        source.setTransfer(transferTypes);
        source.addDragListener(listener);
    }

    public DropTarget addDropSupport(int operation, DropTargetListener listener, Transfer... transferTypes) {
        DropTarget target = new DropTarget(this, operation);
        target.setTransfer(transferTypes);
        target.addDropListener(listener);
        return target;
    }

    public EnumSet<NavigationMode> getAllowedNavigationModes() {
        return allowedNavigationModes;
    }

    public void setNumRender(int num) {
        // A different pass count sets doResize, so the viewport is set up again on the next frame.
        this.numRender = num;
        this.doResize = true;
    }

    public void setCustomScrolling(boolean yes) {
        // scrollManager exists only when the canvas was created with H_SCROLL or V_SCROLL, so this
        // is only for such canvases.
        this.scrollManager.setCusomScrolling(yes);
    }

    public C3DScrollManager getScrollManager() {
        return scrollManager;
    }

    /**
     * Child 0 of headup is the C3DHeadup built in the field initializer.
     */
    public C3DHeadup getHeadup() {
        return (C3DHeadup) headup.getChild(0);
    }

    /**
     * Always false here, which turns off headup overlays and headup-driven redraws in mouseMove
     * unless a subclass overrides it.
     */
    public boolean useHeadup() {
        return false;
    }

    public final void setToolDispatcher(final ITargetToolDispatcher newToolDispatcher) {
        // Also stored as widget data under TOOL_DISPATCHER_KEY, so code holding only the control
        // can find the dispatcher; AbstractToolDispatcher instances are also given this canvas's
        // context.
        toolDispatcher = newToolDispatcher;
        setData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY, toolDispatcher);
        if (toolDispatcher instanceof AbstractToolDispatcher) {
            ((AbstractToolDispatcher) toolDispatcher).attachC3DContext(getC3DContext());
        }
    }

    public final ITargetToolDispatcher getToolDispatcher() {
        return toolDispatcher;
    }

    /**
     * Empty hook, called when the canvas gains focus or the mouse enters it.
     */
    public void setTargetTD() {
    }

    public void setTargetNav() {
        HIDTargetManager.getDefault().setTargetCameraNavigation(this);
    }

    public void resetTargetNav() {
        HIDTargetManager.getDefault().resetTargetCameraNavigation(this);
    }

    public Iterable<? extends Object> getFrameableObjects() {
        return c3dcontext.getVisibleObjects();
    }

    public String getID() {
        return ID;
    }

    public void setID(String id) {
        this.ID = id;
    }

    @ScriptMethod(name = "getRenderSettings",
            description = "Gets Render Settings",
            returnDescription = "RenderSettings Object")
    public RenderSettings getRenderSettings() {
        // Returns a new RenderSettings filled from this canvas.
        RenderSettings rs = new RenderSettings();
        rs.init(this);
        return rs;
    }

    @ScriptMethod(name = "setRenderSettings",
            description = "Sets Render Settings")
    public void setRenderSettings(@ScriptArgument(name = "settings",
            description = "RenderSettings Object") RenderSettings rs) {
        if (rs == null) {
            return;
        }

        // Camera updates are applied with change triggers blocked, and visibility flags are
        // updated before the one final fireValuesChanged; a null argument is ignored.
        Camera cam = getC3DContext().getCamera();
        try {
            cam.preventChangeTrigger();
            rs.updateCamera(cam);
        } finally {
            cam.allowChangeTrigger();
        }

        getC3DContext().visibilityFlagsChanged();

        cam.fireValuesChanged();
    }

    /**
     * Thread-safe queue of pending grabbers: the list is created on the first add and handed over
     * as a whole on consume.
     */
    private final class Grabbers {

        private List<IC3DGrabber> grabberList;

        /**
         * Call from other threads.
         */
        public synchronized void addGrabber(IC3DGrabber grabber) {
            if (grabberList == null) {
                grabberList = new ArrayList<IC3DGrabber>();
            }
            grabberList.add(grabber);
        }

        /**
         * Call from OpenGL thread only.
         */
        public synchronized List<IC3DGrabber> consumeGrabbers() {
            // Swaps the list out under the lock, so grabbers added during a frame go to the next
            // one; null means nothing is queued and doGrab is skipped.
            List<IC3DGrabber> tmpGrabbers = grabberList;
            grabberList = null;
            return tmpGrabbers;
        }
    }

    /**
     * Dispatches repaints to the GL thread.
     */
    @Deprecated
    public class GLRedrawLegacy implements Runnable {

        @Override
        public void run() {
            // A request arriving less than 5 ms after the previous frame is sent back to the
            // Animator. When throttled, disposed or hidden, syncLatch is not counted down here, so
            // a bounded SYNC caller returns only when its timeout elapses.
            long durationSinceLastRedraw = System.currentTimeMillis() - lastRenderFinished;
            if (durationSinceLastRedraw < 5) {
                requestRedraw();  //rendering too fast - schedule the redraw again
            } else if (!isDisposed() && isVisible()) {
                glRedraw.run();
            }
        }

    }

    /**
     * Draws one frame on the OpenGL thread with the context current, then releases the context and
     * frees any SYNC waiter. Whatever happens, the per-frame change flags are cleared and
     * rendering is reset in the finally block.
     */
    public class GLRedraw implements Runnable {

        @Override
        public void run() {
            assert (C3DUtilities.isOpenGLThread());
            // A disposed or hidden canvas, or a frame already in progress, draws nothing, but
            // still releases a waiting sync caller.
            if (isDisposed() || !isVisible() || rendering) {
                if (syncLatch != null) {
                    syncLatch.countDown();
                }
                return;
            }
            // Pending ChangeCore changes are flushed before any GL work for this frame.
            ChangeCore.flushAllCores();
            long tStart = System.nanoTime();
            if (c3dcontext != null) {
                c3dcontext.resetPerRenderPassVars();
            }

            makeContextCurrent();
            try {
                // Grabbers are taken only after the skip check, so a skipped frame leaves them
                // queued.
                List<IC3DGrabber> pendingGrabbers = grabbers.consumeGrabbers();
                rendering = true;
                GL4 gl = getGL();
                // The GL object is wrapped for tracing, optionally over a debug wrapper, or
                // wrapped for error checks, at most once: later frames see the wrapper instance
                // and skip this. setGL keeps it for the getGL calls that follow.
                if (C3DUtilities.TRACE_GL != null && !(gl instanceof TraceGL4) && !(gl instanceof DebugGL4)) {
                    if (C3DUtilities.CHECK_GL_ERR) {
                        gl = new DebugGL4(gl);
                    }
                    gl = new TraceGL4(gl, C3DUtilities.TRACE_GL);
                    setGL(gl);
                }
                if (C3DUtilities.CHECK_GL_ERR && !(gl instanceof DebugGL4) && !(gl instanceof TraceGL4)) {
                    gl = new DebugGL4(gl);
                    setGL(gl);
                }
                // Pack and unpack alignment of 1 are set before the first renderer init so that
                // pixel reads, such as the RGB read in doGrab, use rows without padding.
                if (doResize) {
                    if (!inited) {
                        gl.glPixelStorei(GL4.GL_UNPACK_ALIGNMENT, 1);
                        gl.glPixelStorei(GL4.GL_PACK_ALIGNMENT, 1);
                    }
                    c3dcontext.setViewport(gl, new UIRectangle(
                            UIVector.fromSWT(clientArea.x, clientArea.y),
                            UIVector.fromSWT(clientArea.width, clientArea.height)));
                    doResize = false;
                }

                // The reload flag is used once per request: the programs are disposed here and the
                // flag is cleared.
                if (c3dcontext.reloadShaders) {
                    C3DShaderRegistry.disposeGLSLPrograms(c3dcontext.renderHost, gl);
                    c3dcontext.reloadShaders = false;
                }

                // A too-small viewport skips scene and overlay drawing, but queued grabbers and
                // the swap or flush below still run.
                if (c3dcontext != null && !viewportTooSmall()) {
                    if (!inited) {
                        c3dcontext.initRenderer(gl);
                        inited = true;
                    }
                    // The base render state uses the "tv3dSimple" program from the shader registry
                    // and the context's initial UI mode.
                    IImmutableState rstate = c3dcontext.getRenderer().getInitialState(C3DShaderRegistry.getGLSLProgram(c3dcontext.renderHost, "tv3dSimple"), c3dcontext.getInitialUiMode());
                    if (!renderEquirect) {
                        render(gl, rstate, numRender);
                    } else { //Panorama
                        equiRectRenderer.render(getGL(), rstate, C3DOnscreen.this);
                    }

                    // Binds the default render target again so the overlays below are drawn into
                    // the visible framebuffer after the scene pass.
                    c3dcontext.bindDefaultRenderTarget(gl);

                    //---------------------------------------*\
                    // Render the overlays to the default FB  \
                    //---------------------------------------*/
                    MatricesStack mstack = new MatricesStack();
                    rstate = c3dcontext.getRenderer().setUiMode(rstate, IRenderer.Mode.M_SHADED);
                    if (useHeadup()) {
                        Camera cam = c3dcontext.getCamera();

                        // With a model loaded, each enabled overlay is drawn with alpha blending;
                        // with no model, only the headup is drawn, without blending.
                        if (!(c3dcontext.getRenderCore().getOrigin().getModel() == null)
                                && (cam.showInfoDisplay() || cam.showCompass() || cam.showAxes())) {
                            IImmutableState blendState = c3dcontext.getRenderer().setBlendOn(rstate, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
                            if (cam.showInfoDisplay()) {
                                headup.renderNode(gl, c3dcontext, mstack, blendState);
                            }
                            if (cam.showCompass()) {
                                compass.renderNode(gl, c3dcontext, mstack, blendState);
                            }
                            if (cam.showAxes()) {
                                axes.renderNode(gl, c3dcontext, mstack, blendState);
                            }
                        } else if (c3dcontext.getRenderCore().getOrigin().getModel() == null) {
                            headup.renderNode(gl, c3dcontext, mstack, rstate);
                        }
                    }

                    if (extraScreenNode != null) {
                        IImmutableState blendState = c3dcontext.getRenderer().setBlendOn(rstate,
                                IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
                        extraScreenNode.renderNode(gl, c3dcontext, mstack, blendState);
                    }

                    //----------------- SCROLLING ---------------------------*/
                    if (scrollManager != null) {
                        scrollManager.update();
                    }
                }

                //---------------------------------------*\
                // Grabbing stuff
                //---------------------------------------*/
                if (pendingGrabbers != null) {
                    doGrab(pendingGrabbers);
                }

                flushOrSwapBuffer(gl);
                lastRenderFinished = System.currentTimeMillis();
                // Render time is measured in nanoseconds from just before the context reset to
                // after the swap or flush.
                c3dcontext.setCurrentRenderTime(System.nanoTime() - tStart);
            } catch (final Throwable t) {
                t.printStackTrace();
                log.warning(c3dcontext == null ? "<no context>" : c3dcontext.toString(), t);
            } finally {
                // Change flags are cleared even after a failed frame, so the next frame starts
                // without them.
                if (c3dcontext != null) {
                    c3dcontext.selectionChanged = false;
                    c3dcontext.getVisibleObjects().setChanged(false);
                }
                releaseContext();
                if (syncLatch != null) {
                    syncLatch.countDown();
                }
                // Cleared last, after the latch is released, so an ASYNC request made while the
                // frame was running finds rendering still true and is skipped.
                rendering = false;
            }
        }

        /**
         * Each pass gets a fresh matrix stack and runs preRender, the scene render and postRender
         * with its pass index; with zero passes the scene is not drawn at all.
         */
        private void render(GL4 gl, IImmutableState rstate, int passes) {
            for (int i = 0; i < passes; i++) {
                MatricesStack mstack = new MatricesStack();
                preRender(gl, i, mstack, rstate);
                c3dcontext.render(gl, mstack, rstate);
                postRender(gl, i, mstack, rstate);
            }
        }
    }
}
