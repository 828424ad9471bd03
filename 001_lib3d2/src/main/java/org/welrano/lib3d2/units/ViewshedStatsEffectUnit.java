/*
 * Queues viewshed statistics jobs, renders each viewshed's scene into an occlusion map whose
 * texels carry layer ids, reads the maps back into pixel buffers, and turns them into per-layer
 * solid-angle shares handed to a callback. A job moves through REGISTERED, RENDER, READ_BACK and
 * COMPUTE. jobStatus records each live job's state, processingQueues holds the jobs of each state,
 * and jobData pairs every job with its occlusion info, FBO and PBO. initEffect promotes registered
 * jobs and sizes resources, and the per-instance hooks render one job each. applyEffect starts the
 * PBO transfers and schedules a delayed SWT timer task that maps the PBOs and runs
 * computeStatisticsWithPBO.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

import javax.media.opengl.GL4;
import javax.media.opengl.GLException;

import org.welrano.collections.LRUList;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DGLPixelBuffers;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.TabulatedFunction2D;
import org.welrano.math.Vector3Df;
import org.welrano.ui.GuardedRunnable;
import org.welrano.util.BufferUtilities;
import org.welrano.util.StopWatch;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Effect Unit that renders viewsheds into occlusion maps and
 * computes per-layer solid angle statistics from them.
 *
 */
public final class ViewshedStatsEffectUnit extends C3DAbstractEffectUnit {
  private static final boolean DBG = false;
  private static final boolean WITH_PBO = true;

  /**
   * Not final because runTest switches them. They pick the branch in accumulateSolidAngles, and
   * SolidAnglePixelCacheEntry captures WITH_TABULATED when it is built.
   */
  private static boolean WITH_CACHE = true;
  private static boolean WITH_TABULATED = true;


  /**
   * Sizes processingQueues, so there is one queue per ComputingStatus ordinal.
   */
  protected static final int NUM_STATUS = ComputingStatus.values().length;

  /**
   * Id -1 means no layer and 0 means the whole panorama. Id k+1 refers to the layer at index k of
   * the caller's list.
   */
  public static class LayerRef {

    private final int id;

    public static final LayerRef NO_LAYER = new LayerRef(-1);
    public static final LayerRef PANORAMA = new LayerRef(0);

    public LayerRef(
        List<?> layers,
        Object layer) {
      this.id = getId(layers, layer);
    }

    LayerRef(int id) {
      this.id = id;
    }

    public int getId() {
      return id;
    }

    public boolean isValidLayer() {
      return id != NO_LAYER.getId();
    }

    public static int getId(
        List<?> layers,
        Object layer) {
      // Example: a layer at index 2 gets id 3. A non-null layer missing from the list gets indexOf
      // -1 and so id 0, the same id as PANORAMA. A null layer gets -1.
      return layer != null ?
          1 + layers.indexOf(layer) :
            NO_LAYER.getId();
    }

    public static <T> T getLayer(
        int layerId,
        List<T> layers) {
      // Inverse of getId for ids of 1 and above, while 0 and -1 yield null. An id larger than the
      // list size makes List.get throw IndexOutOfBoundsException.
      return layerId > 0 ? layers.get(layerId - 1) : null;
    }

    /**
     * Returns the shared instances for -1 and 0 and a fresh object for any other id. isValidLayer
     * compares ids, so either form behaves the same.
     */
    public static LayerRef getRef(int layerId) {
      if (layerId == NO_LAYER.getId()) {
        return NO_LAYER;
      } else if (layerId == PANORAMA.getId()) {
        return PANORAMA;
      } else {
        return new LayerRef(layerId);
      }
    }
  }

  /**
   * commitStatsVersion gets the version given to addViewshed, panorama shares indexed by layer id
   * with their total solid angle, and the detailed-layer shares. When the job has no valid
   * detailed layer, those shares are null and their total is 0.
   */
  public static interface IViewshedStatsCallback {
    long queryStatsWantedVersion();

    void commitStatsVersion(
        long version,
        double[] panoramaPercentages,
        double totalSolidAngle,
        double[] layerPercentages,
        double layerTotalSolidAngle);

    LayerRef queryLayerWithDetails();
  }

  /**
   * Declaration order matters, because ordinal() indexes processingQueues.
   */
  private enum ComputingStatus {
    REGISTERED,
    RENDER,
    READ_BACK,
    COMPUTE,
  }

  /**
   * GL resources of one job. adjustAllocatedRessources recycles them between jobs of the same
   * occlusion type.
   */
  private static class StatsJobData {
    public C3DShadowMappingData.OcclusionInfo occlInfo;
    public C3DGLFrameBufferObject.C3DFBOHandle occlMap;
    public C3DGLPixelBuffers.C3DPBOHandle pbo;
  }

  /**
   * Set by initEffect. isActive accepts only this context, and ReadPBOTask gives up when its
   * onscreen context differs from it.
   */
  private C3DContext owningCtx = null;

  /**
   * Stored in IdentityHashMaps, so two jobs with equal fields stay distinct entries. maxNumLayers
   * sizes the result arrays, which are indexed directly by layer id.
   */
  private static class StatsJob {
    public IViewshedStatsCallback vs;
    public long version;
    public ViewshedColoringEffectUnit.ViewshedInfo info;
    public LayerRef layerWithDetails = LayerRef.NO_LAYER;
    public int maxNumLayers;
  }

  /**
   * A job is live only while it has an entry here. adjustAllocatedRessources releases the jobData
   * of any job missing from this map.
   */
  private final Map<StatsJob, ComputingStatus> jobStatus = new IdentityHashMap<>();
  /**
   * Kept apart from jobStatus so that a job's buffers outlive its status until
   * adjustAllocatedRessources recycles or disposes them.
   */
  private final Map<StatsJob, StatsJobData> jobData = new IdentityHashMap<>();
  private final Queue<StatsJob>[] processingQueues = new Queue[NUM_STATUS];
  /**
   * Snapshot of the RENDER queue for this frame. Instance numbers index it, while
   * postEffectInstance removes jobs from the live queue.
   */
  private StatsJob[] cachedRenderQueue = new StatsJob[0];
  private StatsJob currentJob = null;
  private StatsJob[] cachedComputeQueue = new StatsJob[0];
  /**
   * Keeps at most one ReadPBOTask pending. The task resets it, and so does disposing the owning
   * context.
   */
  private boolean computeScheduled = false;


  /**
   * Standard constructor with render core
   */
  public ViewshedStatsEffectUnit(
      final C3DRenderCore core) {
    super(core,
        ViewshedStatsEffectUnit.class.getSimpleName());

    // One LinkedList per status. The COMPUTE queue also serves as the lock shared with
    // ReadPBOTask.
    for (int i=0; i<NUM_STATUS; i++) {
      processingQueues[i] = new LinkedList<>();
    }

    // The table is static and shared by every instance, so only the first constructor fills it.
    if (!solidAngleFunction.isInitialized()) {
      solidAngleFunction.init();
    }
  }

  /**
   * discard this effect unit and its content
   */
  @Override
  public void dispose() {
    // Clearing the statuses first makes adjustAllocatedRessources treat every jobData entry as
    // unused and free its FBO and PBO. With a null gl the queued GL deletions are not flushed
    // here.
    jobStatus.clear();
    for (final ComputingStatus s : ComputingStatus.values()) {
      getQueue(s).clear();
    }

    if (owningCtx != null) {
      adjustAllocatedRessources(null, owningCtx);
    }

    super.dispose();
  }

  /**
   * release a context
   */
  @Override
  public void disposeContextSpecificData(C3DContext ctx) {
    // Acts only on the owning context. Resetting computeScheduled lets the next owning context
    // schedule a fresh task.
    if (owningCtx == ctx) {
      jobStatus.clear();
      for (final ComputingStatus s : ComputingStatus.values()) {
        getQueue(s).clear();
      }
      adjustAllocatedRessources(null, owningCtx);
      owningCtx = null;
      computeScheduled = false;
    }

    super.disposeContextSpecificData(ctx);
  }


  /**
   * register a viewshed for rendering stats
   */
  public void addViewshed(
      Vector3Df viewshedEye,
      Vector3Df viewshedPOI,
      Vector3Df viewshedUp,
      float viewshedHorizAngle,
      float viewshedVertiAngle,
      boolean viewCorridor,
      IViewshedStatsCallback vs,
      long version,
      LayerRef layerWithDetails,
      int maxNumLayers) {
    // Layer id 0 is stored for every viewshed.
    final ViewshedColoringEffectUnit.ViewshedInfo vi = new ViewshedColoringEffectUnit.ViewshedInfo();
    vi.viewshedEye = viewshedEye;
    vi.viewshedPOI = viewshedPOI;
    vi.viewshedUp = viewshedUp;
    vi.viewshedHorizAngle = viewshedHorizAngle;
    vi.viewshedVertiAngle = viewshedVertiAngle;
    vi.layerId = 0;
    vi.viewCorridor = viewCorridor;

    // Drops jobs of the same callback that still wait in COMPUTE, so they are never committed
    // after this newer one. Jobs already in RENDER or READ_BACK keep going. The lock is the
    // COMPUTE queue, which ReadPBOTask and applyEffect also hold.
    final Queue<StatsJob> prevOldQueue = getQueue(ComputingStatus.COMPUTE);
    synchronized(prevOldQueue) {
      for (Iterator<Map.Entry<StatsJob, ComputingStatus>> it = jobStatus.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<StatsJob, ComputingStatus> e = it.next();
        if (e.getKey().vs == vs && e.getValue() == ComputingStatus.COMPUTE) {
          prevOldQueue.remove(e.getKey());
          it.remove();
        }
      }
    }

    final StatsJob sj = new StatsJob();
    sj.vs = vs;
    sj.version = version;
    sj.info = vi;
    sj.layerWithDetails = layerWithDetails;
    // Example: maxNumLayers 5 gives 7 result slots, so layer ids 0 to 6 index the arrays.
    sj.maxNumLayers = maxNumLayers + 2; // add "unclassified" + "not visible"

    addToQueue(sj, ComputingStatus.REGISTERED);
  }

  /**
   * retrieve queue according to status
   */
  private Queue<StatsJob> getQueue(final ComputingStatus status) {
    return processingQueues[status.ordinal()];
  }

  /**
   * add job to the queue of the given status
   */
  private void addToQueue(
      final StatsJob job,
      final ComputingStatus status) {
    addToQueue(job, status, getQueue(status));
  }

  /**
   * Records the new status without removing the job from its previous queue. Callers poll or
   * remove it first.
   */
  private void addToQueue(
      final StatsJob job,
      final ComputingStatus status,
      final Queue<StatsJob> target) {
    target.add(job);
    jobStatus.put(job, status);
  }

  /**
   * setup the scene and prepare the unit for the defined jobs
   */
  @Override
  public void initEffect(
      GL4 gl,
      C3DContext ctx,
      MatricesStack mvStack,
      IRenderer.IImmutableState renderState,
      C3DUnitsCoordinator coordinator) {
    // Skips all setup unless the camera has bit 32. isActive tests the same bit.
    if (!ctx.getCamera().hasBit(32)) return;
    this.owningCtx = ctx;

    // Runs before the promotion below. Registered jobs already have jobStatus entries, so they
    // receive buffers here.
    adjustAllocatedRessources(gl, ctx);

    // move registered jobs to render queue
    final Queue<StatsJob> queueRegs = getQueue(ComputingStatus.REGISTERED);
    final Queue<StatsJob> queueRenders = getQueue(ComputingStatus.RENDER);
    while (!queueRegs.isEmpty()) {
      final StatsJob sj = queueRegs.poll();
      addToQueue(sj, ComputingStatus.RENDER, queueRenders);
    }
    // Fixes instance numbering for this frame. numInstances returns this array's length.
    cachedRenderQueue = queueRenders.toArray(cachedRenderQueue);
  }

  /**
   * allocation of frame buffers for occlusion maps and read back PBOs
   *
   * @param gl the gl context
   * @param ctx the C3D context
   */
  private void adjustAllocatedRessources(
      GL4 gl,
      C3DContext ctx) {
    // run across the job data
    @SuppressWarnings("unchecked")
    LinkedList<StatsJobData>[] freeLists = new LinkedList[] {
        new LinkedList<StatsJobData>(),
        new LinkedList<StatsJobData>()
    };
    // Jobs that finished, were replaced or were cleared release their data into the free list of
    // their occlusion type.
    for (Iterator<Map.Entry<StatsJob, StatsJobData>> it = jobData.entrySet().iterator(); it.hasNext(); ) {
      final Map.Entry<StatsJob, StatsJobData> e = it.next();
      if (jobStatus.get(e.getKey()) == null) {
        freeLists[e.getValue().occlInfo.getType().ordinal()].add(e.getValue());
        it.remove();
      }
    }
    for (Map.Entry<StatsJob, ComputingStatus> e : jobStatus.entrySet()) {
      final StatsJob sj = e.getKey();
      if (jobData.get(sj) == null) {
        // A horizontal angle of zero or less selects an omnidirectional cube map. Any positive
        // angle selects a perspective map.
        final C3DShadowMappingData.OcclusionInfo.Type type = (sj.info.viewshedHorizAngle <= 0)
            ? C3DShadowMappingData.OcclusionInfo.Type.OMNIDIRECTIONAL
            : C3DShadowMappingData.OcclusionInfo.Type.PERSPECTIVE;
        // Reuses a released entry of the same type when one exists, keeping its FBO and PBO.
        StatsJobData sjd = freeLists[type.ordinal()].poll();
        if (sjd == null) {
          sjd = new StatsJobData();
        }
        // A recycled entry already has these members, so the checks only fill a fresh entry.
        if (sjd.occlInfo == null) {
          sjd.occlInfo = new C3DShadowMappingData.OcclusionInfo(type);
        }
        if (sjd.occlMap == null) {
          sjd.occlMap = new C3DGLFrameBufferObject.C3DFBOHandle();
        }
        if (sjd.pbo == null) {
          sjd.pbo = new C3DGLPixelBuffers.C3DPBOHandle();
        }
        jobData.put(sj, sjd);
      }
    }

    // finally dispose unused FBO/PBO
    boolean needDispose = !freeLists[0].isEmpty() || !freeLists[1].isEmpty();
    for (LinkedList<StatsJobData> fl : freeLists) {
      while(!fl.isEmpty()) {
        StatsJobData sjd = fl.poll();
        if (sjd.occlMap != null) {
          // Handles are only queued for deletion, and doDisposeList later deletes the GL objects.
          // Entries recycled above are no longer in the lists and keep their buffers.
          ctx.disposeIfNotNull(sjd.occlMap.handle);
          sjd.occlMap = null;
        }
        if (sjd.pbo != null) {
          ctx.disposeIfNotNull(sjd.pbo.handle);
          sjd.pbo = null;
        }
      }
    }
    if (needDispose && gl != null) {
      ctx.doDisposeList(gl);
    }

    // run across the jobs which are missing FBO
    // and allocate corresponding FBO
    for (StatsJobData sjd : jobData.values()) {
      // Runs for every entry. allocateFBO does nothing when an FBO already exists at the target
      // size.
      allocateFBO(gl, ctx, sjd.occlInfo, sjd.occlMap);
    }
  }

  private C3DGLSLProgram getGLSLProgram(
      C3DContext ctx,
      ViewshedColoringEffectUnit.ViewshedInfo viewshedInfo) {
    // View domes and ordinary viewsheds use separate shader programs.
    if (ViewshedColoringEffectUnit.isViewDome(viewshedInfo)) {
      return C3DShaderRegistry.getGLSLProgram(ctx.renderHost,
          "indicesForViewdomesStats");
    } else {
      return C3DShaderRegistry.getGLSLProgram(ctx.renderHost,
          "indicesForViewshedsStats");
    }
  }

  /**
   * render the given objects from the viewshed's point of view
   */
  @Override
  public IRenderer.IImmutableState preEffectInstance(
      GL4 gl,
      C3DContext ctx,
      MatricesStack mvStack,
      int instance,
      IRenderer.IImmutableState state) {
    // Instance numbers come from the snapshot taken in initEffect. numPasses and preEffectPass
    // read currentJob later.
    currentJob = cachedRenderQueue[instance];
    final Matrix4x4 camI = C3DContextStateManager.getStateForContext(ctx,
        C3DAttributeEffectUnit.AttributeEffectContextState_CLS).viewInverse;
    final ViewshedColoringEffectUnit.ViewshedInfo viewshedInfo = currentJob.info;
    final boolean isViewDome = ViewshedColoringEffectUnit.isViewDome(viewshedInfo);
    final C3DGLSLProgram glslProgram = getGLSLProgram(ctx, viewshedInfo);

    // prepare uniforms
    final RendererHelper.ParameterHelper parameters = new RendererHelper.ParameterHelper();
    // The eye-to-POI distance goes into the third component of viewshedParams.
    final float viewshedDistance = Vector3Df.distance(
        viewshedInfo.viewshedEye.c,
        viewshedInfo.viewshedPOI.c);
    parameters.uniform4f("viewshedParams",
        viewshedInfo.viewshedHorizAngle,
        viewshedInfo.viewshedVertiAngle,
        viewshedDistance,
        0);

    // prepare matrices
    // MV matrix will be defined by pre-effect. Only the projection matrix
    // has to be specified right now
    final StatsJobData stjd = jobData.get(currentJob);
    final C3DShadowMappingData.OcclusionInfo occlInfo = stjd.occlInfo;

    // Uses the smaller of the target and current map size.
    final int freeMatrices = Math.min(occlInfo.occlusionMapSizeTarget, occlInfo.occlusionMapSizeCurrent);
    ViewshedColoringEffectUnit.calcOcclusionData(camI, viewshedInfo, occlInfo, freeMatrices);

    // View domes also take an explicit projection matrix uniform and render a single cube face, at
    // offset 0.
    if (isViewDome) {
      final float[] projMat = new Matrix4x4f(occlInfo.transforms.projMat)
          .toArrayColumnFirst(null);
      parameters.uniformMatrix4fv("projMatrix", projMat);

      // we render only 1 face
      parameters.uniform1i("cubemapOffset", 0);
    }

    // Renders into the job's occlusion FBO. It is cleared to zeros, so texels that nothing covers
    // read back as layer id 0, and blending is turned off so that ids are written unmixed.
    stjd.occlMap.handle.directBind(gl, ctx);
    ctx.getRenderer().clearColor(0, 0, 0, 0);
    ctx.getRenderer().clearDepth(1);

    // call the pre shadow-effect
    state = C3DShadowMappingEffect.preEffect(glslProgram, parameters, gl, ctx, mvStack,
        ctx.getRenderer().setUnitOff(state, IRenderer.UnitOff.BLEND),
        occlInfo.getCurrentOcclusionTransforms(0));

    return state;
  }

  /**
   * set up the uniforms and render state of the given pass
   */
  @Override
  public IRenderer.IImmutableState preEffectPass(
      GL4 gl,
      C3DContext ctx,
      MatricesStack mvStack,
      int pass,
      IRenderer.IImmutableState state) {
    final RendererHelper.ParameterHelper parameters = new RendererHelper.ParameterHelper();
    // Pass 0 writes unfiltered ids into the full texel.
    if (pass == 0) {
      parameters.uniform2f("filterID", -1f, -1f);
      parameters.uniform1i("shiftChannels", 0);
    } else if (pass == 1){
      parameters.uniform2f("filterID", (float) currentJob.layerWithDetails.getId(), -1f);
      parameters.uniform1i("shiftChannels", 1);

      // overwrite state to render differently
      state = ctx.getRenderer().setDepthMask(state, false);
      state = ctx.getRenderer().setUnitOff(state, IRenderer.UnitOff.DEPTH_TEST);
      state = ctx.getRenderer().setColorMask(state, false, false, true, true);
    }
    return ctx.getRenderer().setUniforms(state, parameters);
  }

  /**
   * restore the default render target and queue the job for read back
   */
  @Override
  public void postEffectInstance(
      GL4 gl,
      C3DContext ctx,
      MatricesStack mvStack,
      int instance,
      IRenderer.IImmutableState renderState) {
    // Restores the default target and the scaled viewport taken from the attribute-effect state.
    ctx.bindDefaultRenderTarget(gl);
    final C3DAttributeEffectUnit.AttributeEffectContextState aecs = C3DContextStateManager.getStateForContext(ctx,
        C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
    ctx.setViewportPrescaled(gl,
        0, 0, aecs.dimIScaled, aecs.dimJScaled);

    // restore standard matrices
    mvStack.getProj().popMatrix();
    mvStack.getMv().popMatrix();

    // Moves the job from RENDER to READ_BACK. addToQueue does not remove the job itself.
    getQueue(ComputingStatus.RENDER).remove(currentJob);
    addToQueue(currentJob, ComputingStatus.READ_BACK);
  }

  /**
   * read back layer information
   */
  @Override
  public void applyEffect(
      GL4 gl,
      C3DContext ctx,
      MatricesStack mvStack,
      IRenderer.IImmutableState renderState) {
    final Queue<StatsJob> queueComputes = getQueue(ComputingStatus.COMPUTE);
    final Queue<StatsJob> queueAfterRender = getQueue(ComputingStatus.READ_BACK);
    // Drains every job rendered this frame.
    while(!queueAfterRender.isEmpty()) {
      final StatsJob sj = queueAfterRender.poll();

      // read back the fbo data
      synchronized (queueComputes) {
        final StatsJobData stjd = jobData.get(sj);
        transferStatisticsToPBO(gl, ctx, sj, stjd.occlInfo,
            stjd.occlMap.fbo.getTextureHandle(), stjd.pbo);
        addToQueue(sj, ComputingStatus.COMPUTE, queueComputes);
      }
    }

    // Makes numInstances return 0 until the next initEffect builds a new snapshot.
    cachedRenderQueue = new StatsJob[0];

    synchronized (queueComputes) {
      // Schedules a task only when none is pending.
      if (!computeScheduled) {
        if (!queueComputes.isEmpty() && ctx.renderHost instanceof C3DOnscreen) {
          // The delay lets the asynchronous pack transfers into the PBOs complete before they are
          // mapped. The timer task needs an onscreen host; with other hosts the jobs wait in COMPUTE.
          Display.getDefault().timerExec(200, new ReadPBOTask((C3DOnscreen) ctx.renderHost));
          computeScheduled = true;
        }
      }
    }
  }

  /**
   * number of effect instances
   */
  @Override
  public int numInstances(C3DContext ctx) {
    // Length of the frame snapshot, which is empty after applyEffect.
    return cachedRenderQueue.length;
  }

  /**
   * number of effect passes
   */
  @Override
  public int numPasses(C3DContext ctx) {
    // Depends on currentJob, so it must be called after preEffectInstance for the same instance.
    return currentJob.layerWithDetails.isValidLayer() ? 2 : 1;
  }

  /**
   * requested content (geometry/material/both)
   */
  @Override
  public IC3DRenderContentUnit.RenderContent requestedContent() {
    return IC3DRenderContentUnit.RenderContent.ATTRIBUTES;
  }

  /**
   * callback to know if the effect unit is active in the given context
   */
  @Override
  public boolean isActive(C3DContext ctx) {
    // True only for the context that ran initEffect, while the camera keeps bit 32.
    return contextAcceptEffect(ctx) &&
        ctx.getCamera().hasBit(32) &&
        ctx == owningCtx;
  }

  /**
   * Bounds the number of per-pixel solid-angle tables kept in the static LRU list shared by every
   * instance.
   */
  private static final int MAX_VIEWSHED_STATS_CACHED = 32;
  private static final LRUList<SolidAnglePixelCacheEntry> solidAngleCache = new LRUList<>(MAX_VIEWSHED_STATS_CACHED);
  /**
   * Table of solidAngleCenteredRectangle at distance 1, read through getInterpolatedValue in place
   * of the acos formula.
   */
  private static final TabulatedFunction2D solidAngleFunction = new TabulatedFunction2D(0, 6, 0, 6, 1024) {
    @Override
    public double getValue(
        final double x,
        final double y) {
      return solidAngleCenteredRectangle(x, y, 1);
    }
  };

  /**
   * Looks entries up through SolidAnglePixelCacheEntry.equals. On a miss the new key is handed to
   * used, and getPixels builds its table on first call.
   */
  private static double[] getSolidAnglePixelsFromCache(
      final int resX,
      final int resY,
      final double dx,
      final double dy) {
    final SolidAnglePixelCacheEntry temp = new SolidAnglePixelCacheEntry(resX, resY, dx, dy);
    final int pos = solidAngleCache.indexOf(temp);
    final SolidAnglePixelCacheEntry entry = pos >= 0 ? solidAngleCache.get(pos) : temp;
    solidAngleCache.used(entry);
    return entry.getPixels();
  }

  /**
   * Channel 0 of each texel, which holds pixelElemSize floats, is the layer id. The pixel's solid
   * angle is added to array[id], so every id must be below the array length. The three branches
   * differ only in how the weight is obtained: cached table, interpolated table, or the exact
   * formula.
   */
  private static void accumulateSolidAngles(
      final double[] array,
      final FloatBuffer layersMap,
      final int resolution,
      final int pixelElemSize,
      final double dx,
      final double dy) {
    if (WITH_CACHE) {
      final double[] pixels = getSolidAnglePixelsFromCache(resolution, resolution, dx, dy);
      for (int y=0; y < resolution; ++y) {
        for (int x=0; x < resolution; ++x) {
          final int pos = x + y * resolution;
          final double c = pixels[pos];
          // The cast truncates the float toward zero, so 2.9 counts as layer 2.
          final int layerId = (int) layersMap.get(pos * pixelElemSize);
          array[layerId] += c;
        }
      }
    } else if (WITH_TABULATED) {
      for (int y=0; y < resolution; ++y) {
        for (int x=0; x < resolution; ++x) {
          final int pos = x + y * resolution;
          final double c = solidAnglePixelTabulated(x, y, resolution, resolution, dx, dy);
          final int layerId = (int) layersMap.get(pos * pixelElemSize);
          array[layerId] += c;
        }
      }
    } else {
      for (int y=0; y < resolution; ++y) {
        for (int x=0; x < resolution; ++x) {
          final int pos = x + y * resolution;
          final double c = solidAnglePixel(x, y, resolution, resolution, dx, dy);
          final int layerId = (int) layersMap.get(pos * pixelElemSize);
          array[layerId] += c;
        }
      }
    }
  }

  /**
   * Counts only texels whose maskChannel value equals maskId. maskId 0 (PANORAMA) falls back to
   * plain accumulation with no filter.
   */
  private static void accumulateSolidAnglesWithMask(
      final double[] array,
      final FloatBuffer layersMap,
      final int resolution,
      final int pixelElemSize,
      final int maskChannel,
      final int maskId,
      final double dx,
      final double dy) {
    if (maskId == LayerRef.PANORAMA.getId()) {
      accumulateSolidAngles(array, layersMap, resolution, pixelElemSize, dx, dy);
    } else {
      if (WITH_CACHE) {
        final double[] pixels = getSolidAnglePixelsFromCache(resolution, resolution, dx, dy);
        for (int y=0; y < resolution; ++y) {
          for (int x=0; x < resolution; ++x) {
            final int pos = x + y * resolution;
            final double c = pixels[pos];
            final int layerId = (int) layersMap.get(pos * pixelElemSize);
            if (layersMap.get(pos * pixelElemSize + maskChannel) == maskId) {
              array[layerId] += c;
            }
          }
        }
      } else if (WITH_TABULATED) {
        for (int y=0; y < resolution; ++y) {
          for (int x=0; x < resolution; ++x) {
            final int pos = x + y * resolution;
            final double c = solidAnglePixelTabulated(x, y, resolution, resolution, dx, dy);
            final int layerId = (int) layersMap.get(pos * pixelElemSize);
            if (layersMap.get(pos * pixelElemSize + maskChannel) == maskId) {
              array[layerId] += c;
            }
          }
        }
      } else {
        for (int y=0; y < resolution; ++y) {
          for (int x=0; x < resolution; ++x) {
            final int pos = x + y * resolution;
            final double c = solidAnglePixel(x, y, resolution, resolution, dx, dy);
            final int layerId = (int) layersMap.get(pos * pixelElemSize);
            if (layersMap.get(pos * pixelElemSize + maskChannel) == maskId) {
              array[layerId] += c;
            }
          }
        }
      }
    }
  }

  /**
   * Synchronous variant that copies each texture image straight into a client buffer. The buffer
   * holds 4 floats of 4 bytes per texel, and the math and normalization match
   * computeStatisticsWithPBO.
   */
  private static void computeStatisticsWithoutPBO(
      GL4 gl,
      C3DContext ctx,
      StatsJob sj,
      C3DShadowMappingData.OcclusionInfo occlInfo,
      C3DGLNamedObject.C3DGLHandle hColorBuffer) {
    final FloatBuffer pBuffer = null;
    final int resolution = occlInfo.occlusionMapSizeCurrent;
    final StatsResult panoramaStats = new StatsResult(sj.maxNumLayers);
    final StatsResult layerStats = sj.layerWithDetails.isValidLayer() ? new StatsResult(sj.maxNumLayers) : null;
    final FloatBuffer layersMap = BufferUtilities.allocateDirect(4 * 4 * resolution * resolution)
        .asFloatBuffer();

    hColorBuffer.directBind(gl, ctx);
    if (occlInfo.getType() == C3DShadowMappingData.OcclusionInfo.Type.PERSPECTIVE) {
      // Pixel sizes on an image plane at distance 1, derived from the full horizontal and vertical
      // angles.
      final double dx = pixelSize(resolution, sj.info.viewshedHorizAngle);
      final double dy = pixelSize(resolution, sj.info.viewshedVertiAngle);
      layersMap.rewind();
      gl.glGetTexImage(GL4.GL_TEXTURE_2D, 0, GL4.GL_RGBA, GL4.GL_FLOAT, layersMap);
      accumulateSolidAngles(panoramaStats.percentages, layersMap, resolution, 4, dx, dy);
      if (layerStats != null) {
        accumulateSolidAnglesWithMask(layerStats.percentages, layersMap, resolution, 4, 2, sj.layerWithDetails.getId(), dx, dy);
      }
      // Total is the whole frustum rectangle, since pixelSize(1, angle) is its full width.
      // Example: 90 by 90 degrees gives widths of 2, p = q = 1, and 4·acos(√(3/4)) = 2π/3.
      panoramaStats.totalSolidAngle = solidAngleCenteredRectangle(
          pixelSize(1, sj.info.viewshedHorizAngle),
          pixelSize(1, sj.info.viewshedVertiAngle),
          1);
      panoramaStats.normalize();
      if (layerStats != null) {
        layerStats.percentages[0] = 0.0; // ignore unclassified points
        // The layer total is the sum of its masked, classified angles, so nonzero layer shares add
        // up to 1.
        layerStats.totalSolidAngle = Arrays.stream(layerStats.percentages).sum();
        layerStats.normalize();
      }
    } else if (occlInfo.getType() == C3DShadowMappingData.OcclusionInfo.Type.OMNIDIRECTIONAL) {
      // Each cube face spans -1 to 1 at distance 1, so a pixel is 2/resolution wide.
      final double dxy = 2.0 / resolution;
      for (int i = 0; i < 6; ++i) {
        layersMap.rewind();
        gl.glGetTexImage(GL4.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0,
            GL4.GL_RGBA, GL4.GL_FLOAT, layersMap);
        accumulateSolidAngles(panoramaStats.percentages, layersMap, resolution, 4, dxy, dxy);
        if (layerStats != null) {
          accumulateSolidAnglesWithMask(layerStats.percentages, layersMap, resolution, 4, 2, sj.layerWithDetails.getId(), dxy, dxy);
        }
      }
      // The six faces cover the full sphere.
      panoramaStats.totalSolidAngle = 4.0 * Math.PI;
      panoramaStats.normalize();
      if (layerStats != null) {
        layerStats.percentages[0] = 0.0; // ignore unclassified points
        layerStats.totalSolidAngle = Arrays.stream(layerStats.percentages).sum();
        layerStats.normalize();
      }
    }

    hColorBuffer.directUnbind(gl, ctx);

    sj.vs.commitStatsVersion(sj.version,
        panoramaStats.percentages,
        panoramaStats.totalSolidAngle,
        (layerStats != null) ? layerStats.percentages : null,
        (layerStats != null) ? layerStats.totalSolidAngle : 0.0);
  }

  /**
   * While a pixel pack buffer is bound, glGetTexImage takes its last argument as an offset into
   * that buffer. The readback therefore lands in the PBO at offset 0 instead of in client memory.
   */
  private static void transferStatisticsToPBO(
      GL4 gl,
      C3DContext ctx,
      StatsJob sj,
      C3DShadowMappingData.OcclusionInfo occlInfo,
      C3DGLNamedObject.C3DGLHandle hColorBuffer,
      C3DGLPixelBuffers.C3DPBOHandle hPBO) {
    final FloatBuffer pBuffer = null;
    final int resolution = occlInfo.occlusionMapSizeCurrent;
    final boolean isCube = occlInfo.getType() == C3DShadowMappingData.OcclusionInfo.Type.OMNIDIRECTIONAL;

    // initialize resources
    if (hPBO.handle == null) {
      // Created on first use, with 16 bytes per texel and one buffer per cube face or a single
      // buffer for a perspective map.
      hPBO.init(new C3DGLPixelBuffers(resolution, resolution, 4 * 4, isCube ? 6 : 1));
    }

    // bind the occlusion map from the viewshed
    hColorBuffer.directBind(gl, ctx);

    // transfer to PBO
    if (isCube) {
      hPBO.handle.directBind(gl, ctx);
      for (int face=0; face<6; ++face) {
        // Each face goes to its own named buffer, matching the face index later given to
        // mapBuffer.
        gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER, hPBO.pbo.getGLNames()[face]);
        gl.glGetTexImage(GL4.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, GL4.GL_RGBA,
            GL4.GL_FLOAT, 0L);
      }
      // Unbinding the pack buffer keeps later pixel reads with client pointers from being treated
      // as offsets.
      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER, 0);
    } else {
      hPBO.handle.directBind(gl, ctx);
      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER, hPBO.pbo.getGLNames()[0]);
      gl.glGetTexImage(GL4.GL_TEXTURE_2D, 0, GL4.GL_RGBA, GL4.GL_FLOAT, 0L);
      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER, 0);
    }

    // reset the texture target to avoid side effects
    hColorBuffer.directUnbind(gl, ctx);
  }

  /**
   * Runs from ReadPBOTask with the context made current. It maps the job's PBOs, accumulates
   * per-layer angles, normalizes, and commits them with the job's version.
   */
  private static void computeStatisticsWithPBO(
      GL4 gl,
      C3DContext ctx,
      StatsJob sj,
      C3DShadowMappingData.OcclusionInfo occlInfo,
      C3DGLPixelBuffers.C3DPBOHandle hPBO) {
    final FloatBuffer pBuffer = null;
    final int resolution = occlInfo.occlusionMapSizeCurrent;
    final StatsResult panoramaStats = new StatsResult(sj.maxNumLayers);
    final StatsResult layerStats = sj.layerWithDetails.isValidLayer() ? new StatsResult(sj.maxNumLayers) : null;

    if (occlInfo.getType() == C3DShadowMappingData.OcclusionInfo.Type.PERSPECTIVE) {
      final double dx = pixelSize(resolution, sj.info.viewshedHorizAngle);
      final double dy = pixelSize(resolution, sj.info.viewshedVertiAngle);

      FloatBuffer percentagesBuffer = null;
      try {
        // unmapBuffer sits in finally, so the buffer is released even when accumulation throws. A
        // failure is logged, and the partial sums are still normalized and committed.
        percentagesBuffer = hPBO.pbo.mapBuffer(gl, 0).asFloatBuffer();
        accumulateSolidAngles(panoramaStats.percentages, percentagesBuffer, resolution, 4, dx, dy);
        if (layerStats != null) {
          accumulateSolidAnglesWithMask(layerStats.percentages, percentagesBuffer, resolution, 4, 2, sj.layerWithDetails.getId(), dx, dy);
        }
      } catch (Exception exc) {
        Activator.getDefault().log.severe("Viewshed statistics failed", exc);
      } finally {
        hPBO.pbo.unmapBuffer(gl);
      }
      panoramaStats.totalSolidAngle = solidAngleCenteredRectangle(
          pixelSize(1, sj.info.viewshedHorizAngle),
          pixelSize(1, sj.info.viewshedVertiAngle),
          1);
      panoramaStats.normalize();
      if (layerStats != null) {
        layerStats.percentages[0] = 0.0; // ignore unclassified points
        layerStats.totalSolidAngle = Arrays.stream(layerStats.percentages).sum();
        layerStats.normalize();
      }
    } else if (occlInfo.getType() == C3DShadowMappingData.OcclusionInfo.Type.OMNIDIRECTIONAL) {
      final double dxy = 2.0 / resolution;

      // Sums all six faces into the same arrays before normalizing, mapping and unmapping one face
      // at a time.
      for (int i = 0; i < 6; ++i) {
        FloatBuffer percentagesBuffer = null;
        try {
          percentagesBuffer = hPBO.pbo.mapBuffer(gl, i).asFloatBuffer();
          accumulateSolidAngles(panoramaStats.percentages, percentagesBuffer, resolution, 4, dxy, dxy);
          if (layerStats != null) {
            accumulateSolidAnglesWithMask(layerStats.percentages, percentagesBuffer, resolution, 4, 2, sj.layerWithDetails.getId(), dxy, dxy);
          }
        } catch (Exception exc) {
          Activator.getDefault().log.severe("Viewshed statistics failed", exc);
        } finally {
          hPBO.pbo.unmapBuffer(gl);
        }
      }
      panoramaStats.totalSolidAngle = 4.0 * Math.PI;
      panoramaStats.normalize();
      if (layerStats != null) {
        layerStats.percentages[0] = 0.0; // ignore unclassified points
        layerStats.totalSolidAngle = Arrays.stream(layerStats.percentages).sum();
        layerStats.normalize();
      }
    }

    sj.vs.commitStatsVersion(sj.version,
        panoramaStats.percentages,
        panoramaStats.totalSolidAngle,
        (layerStats != null) ? layerStats.percentages : null,
        (layerStats != null) ? layerStats.totalSolidAngle : 0.0);
  }

  /**
   * allocate FBO (or discard it if resolution changed)
   *
   * @param gl the GL context
   * @param ctx the corresponding C3D context
   * @param occlInfo occlusion map
   * @param hTexture texture handle for allocation return
   */
  public static void allocateFBO(
      GL4 gl,
      C3DContext ctx,
      C3DShadowMappingData.AbstractOcclusionInfo occlInfo,
      C3DGLFrameBufferObject.C3DFBOHandle hTexture) {
    // Every map targets 1024 texels per side, regardless of its previous size.
    occlInfo.occlusionMapSizeTarget = 1024;

    // A map whose current size differs from the target is released and its deletion flushed right
    // away, then rebuilt below.
    if (hTexture.fbo != null &&
        occlInfo.occlusionMapSizeCurrent != occlInfo.occlusionMapSizeTarget) {
      if (hTexture.handle != null) {
        ctx.dispose(hTexture.handle);
        hTexture.handle = null; // detach from handle to avoid to be reused before removal
        hTexture.fbo = null; // also physically detach things
      }
      ctx.doDisposeList(gl);
    }
    if (hTexture.fbo == null) {
      int textureType = GL4.GL_TEXTURE_2D;
      // Omnidirectional occlusion info needs a cube map texture, and everything else uses a 2D
      // texture.
      if (occlInfo instanceof C3DShadowMappingData.OcclusionInfo &&
      ((C3DShadowMappingData.OcclusionInfo)occlInfo).getType() == C3DShadowMappingData.OcclusionInfo.Type.OMNIDIRECTIONAL) {
        textureType = GL4.GL_TEXTURE_CUBE_MAP;
      }

      // A 32-bit float RGBA color attachment with nearest filtering keeps layer ids exact. It is
      // paired with a depth-stencil attachment at the same size.
      C3DGLTexture.C3DGLTextureSettings ts1 = new C3DGLTexture.C3DGLTextureSettings(
          textureType, GL4.GL_RGBA32F, occlInfo.occlusionMapSizeTarget,
          C3DTexture.FilterMode.NEAREST);
      C3DGLTexture.C3DGLTextureSettings ts2 = new C3DGLTexture.C3DGLTextureSettings(
          textureType, GL4.GL_DEPTH24_STENCIL8, occlInfo.occlusionMapSizeTarget,
          C3DTexture.FilterMode.NEAREST);

      try {
        hTexture.init(ts1, ts2);
        hTexture.handle.directBind(gl, ctx);
        hTexture.handle.directUnbind(gl, ctx);
        // Updated only on success. After a GLException the message is printed and the size stays
        // unchanged.
        occlInfo.occlusionMapSizeCurrent = occlInfo.occlusionMapSizeTarget;
      } catch (GLException exc) {
        System.out.println("Error with viewsheds: " + exc.getMessage());
      }
    }
  }


  /**
   * Width of one pixel on an image plane at distance 1. Example: resolution 1024 at 90° gives tan
   * 45° = 1, so 2/1024 ≈ 0.00195.
   */
  public static double pixelSize(
      final int resolution,
      final double angleInDeg) {
    final double tangentHalf = Math.tan(0.5 * Math.toRadians(angleInDeg));
    return 2 * tangentHalf / resolution;
  }

  /**
   * Uses the image's symmetry, mapping a pixel to the near edge of its mirror image in the first
   * quadrant. Example with sizeX 4: x = 0 gives floor(1.5) = 1, so that pixel spans dx to 2dx; x =
   * 1 and x = 2 start at 0; x = 3 starts at dx. Sizes must be even.
   */
  private static double solidAnglePixel(
      final int x,
      final int y,
      final int sizeX,
      final int sizeY,
      final double dx,
      final double dy) {
    assert sizeX % 2 == 0 && sizeY % 2 == 0;
    assert x >= 0 && x < sizeX;
    assert y >= 0 && y < sizeY;
    return solidAngleOffCenterRectangle(
        dx * Math.floor(Math.abs(x - 0.5 * (sizeX - 1))),
        dy * Math.floor(Math.abs(y - 0.5 * (sizeY - 1))),
        dx,
        dy,
        1);
  }

  /**
   * Inclusion-exclusion over centered rectangles. A quarter of the centered 2a by 2b rectangle is
   * the corner rectangle from 0 to a and 0 to b, and the four signed terms leave only x to x+dx by
   * y to y+dy.
   */
  private static double solidAngleOffCenterRectangle(
      final double x,
      final double y,
      final double dx,
      final double dy,
      final double distance) {
    return 0.25 * (
        solidAngleCenteredRectangle(2 * (x + dx), 2 * (y + dy), distance)
        - solidAngleCenteredRectangle(2 * x, 2 * (y + dy), distance)
        - solidAngleCenteredRectangle(2 * (x + dx), 2 * y, distance)
        + solidAngleCenteredRectangle(2 * x, 2 * y, distance));
  }

  /**
   * Solid angle of a dx by dy rectangle centered on the view axis at the given distance. p and q
   * are the squared half-widths relative to the distance. Example: a 2 by 2 face at distance 1
   * gives 4·acos(√(3/4)) = 2π/3, one sixth of 4π. Zero width gives acos(1) = 0.
   */
  public static double solidAngleCenteredRectangle(
      final double dx,
      final double dy,
      final double distance) {
    final double p = Math.pow(0.5 * dx / distance, 2);
    final double q = Math.pow(0.5 * dy / distance, 2);
    return 4 * Math.acos(Math.sqrt((1 + p + q) / ((1 + p) * (1 + q))));
  }

  /**
   * Same folding as solidAnglePixel, but the corner terms are interpolated from
   * solidAngleFunction.
   */
  private static double solidAnglePixelTabulated(
      final int x,
      final int y,
      final int sizeX,
      final int sizeY,
      final double dx,
      final double dy) {
    assert sizeX % 2 == 0 && sizeY % 2 == 0;
    assert x >= 0 && x < sizeX;
    assert y >= 0 && y < sizeY;
    return solidAngleOffCenterRectangleTabulated(
        dx * Math.floor(Math.abs(x - 0.5 * (sizeX - 1))),
        dy * Math.floor(Math.abs(y - 0.5 * (sizeY - 1))),
        dx,
        dy);
  }

  private static double solidAngleOffCenterRectangleTabulated(
      final double x,
      final double y,
      final double dx,
      final double dy) {
    return 0.25 * (
        solidAngleFunction.getInterpolatedValue(2 * (x + dx), 2 * (y + dy))
        - solidAngleFunction.getInterpolatedValue(2 * x, 2 * (y + dy))
        - solidAngleFunction.getInterpolatedValue(2 * (x + dx), 2 * y)
        + solidAngleFunction.getInterpolatedValue(2 * x, 2 * y));
  }

  /**
   * Cache key made of resolution, pixel size and mode. equals compares every field exactly, and
   * the table is filled on first getPixels.
   */
  private static class SolidAnglePixelCacheEntry {
    private int resX, resY;
    private double dx, dy;
    private boolean tabulated;
    private double[] cachedValues;
    public SolidAnglePixelCacheEntry(
        final int resX,
        final int resY,
        final double dx,
        final double dy) {
      this.resX = resX;
      this.resY = resY;
      this.dx = dx;
      this.dy = dy;
      // Captured at construction, so tables built in different modes never match.
      this.tabulated = WITH_TABULATED;
    }
    @Override
    public boolean equals(final Object obj) {
      if (obj instanceof SolidAnglePixelCacheEntry) {
        final SolidAnglePixelCacheEntry that = (SolidAnglePixelCacheEntry) obj;
        return this.resX == that.resX &&
            this.resY == that.resY &&
            this.dx == that.dx &&
            this.dy == that.dy &&
            that.tabulated == this.tabulated;
      } else {
        return false;
      }
    }
    /**
     * Builds the row-major table lazily with the mode captured at construction, then returns the
     * same array on later calls.
     */
    double[] getPixels() {
      if (cachedValues == null) {
        cachedValues = new double[resY * resX];
        if (this.tabulated) {
          for (int y = 0; y < resY; ++y) {
            for (int x = 0; x < resX; ++x) {
              cachedValues[x + y * resX] =
                  solidAnglePixelTabulated(x, y, resX, resY, dx, dy);
            }
          }
        } else {
          for (int y = 0; y < resY; ++y) {
            for (int x = 0; x < resX; ++x) {
              cachedValues[x + y * resX] =
                  solidAnglePixel(x, y, resX, resY, dx, dy);
            }
          }
        }
      }
      return cachedValues;
    }
  }

  /**
   * Runs on the SWT display thread after the delay set in applyEffect, outside the render pass.
   */
  private class ReadPBOTask extends GuardedRunnable {
    C3DOnscreen onscreen;
    public ReadPBOTask(final C3DOnscreen onscreen) {
      super(new Widget[] { onscreen });
      this.onscreen = onscreen;
    }
    @Override
    protected void runGuarded() throws Throwable {
      // Reset first so that applyEffect can schedule again even when this run returns early.
      computeScheduled = false;
      // When the context was replaced or disposed, this run leaves the COMPUTE jobs where they
      // are.
      if (onscreen.getC3DContext() != owningCtx || owningCtx == null) {
        return;
      }

      final Queue<StatsJob> queueComputes = getQueue(ComputingStatus.COMPUTE);
      synchronized(queueComputes) {
        // Drains COMPUTE under the shared lock and drops the jobs' statuses. jobData keeps their
        // buffers until the next adjustAllocatedRessources recycles them.
        cachedComputeQueue = queueComputes.toArray(cachedComputeQueue);
        queueComputes.clear();
        for (final StatsJob sj : cachedComputeQueue) {
          jobStatus.remove(sj);
        }
      }

      if (cachedComputeQueue.length > 0) {
        // The context must be current before the buffers can be mapped outside the render loop.
        onscreen.makeContextCurrent();
        final GL4 gl = onscreen.getGL();
        final C3DContext ctx = onscreen.getC3DContext();
        for (final StatsJob sj : cachedComputeQueue) {
          final StatsJobData stjd = jobData.get(sj);
          computeStatisticsWithPBO(gl, ctx, sj, stjd.occlInfo,
              stjd.pbo);
        }
      }
      // Drops references to the finished jobs.
      cachedComputeQueue = new StatsJob[0];
    }
  }


  /** accumulated solid angle statistics grouped by layer */
  private static class StatsResult {
    /** total solid angle for statistics */
    double totalSolidAngle = 0.0;
    /** solid angle share for each layer */
    double[] percentages;

    public StatsResult(
        final int size) {
      this.percentages = new double[size];
      Arrays.fill(this.percentages, 0.0);
    }

    /**
     * A zero total leaves the raw sums untouched, which avoids dividing by zero.
     */
    public void normalize() {
      if (totalSolidAngle == 0.0) {
        return;
      }
      for (int i=0; i<percentages.length; i++) {
        percentages[i] /= totalSolidAngle;
      }
    }
  }

  /**
   * Sets both static mode flags, which keep these values afterwards. It then times five rounds of
   * accumulateSolidAngles, printing the elapsed time and the sums after each round.
   */
  private static void runTest(
      boolean withCache,
      boolean withTabulated,
      StopWatch sw,
      FloatBuffer layersMap,
      int resolution,
      double dx,
      double dy,
      double[] results) {
    WITH_CACHE = withCache;
    WITH_TABULATED = withTabulated;
    System.out.println("Testing " + (WITH_CACHE ? "with" : "no") + " cache, " +
        (WITH_TABULATED ? "with" : "no") + " tab");
    for (int i=1; i<=5; ++i) {
      Arrays.fill(results, 0.0);
      layersMap.rewind();
      sw.start();
      accumulateSolidAngles(results, layersMap, resolution, 4, dx, dy);
      System.out.println(sw.toString("Round " + i));
      System.out.println(Arrays.toString(results));
    }
    System.out.println();
  }

  /**
   * Benchmarks a 2048 map at 120° by 80°. Random floats scaled by 8 truncate to ids 0 to 7, which
   * fit the 10 result slots. All four cache and table combinations are run, and with the cache the
   * first round also builds the table.
   */
  private static void testPerformance() {
    final int resolution = 2048;
    final double dx = pixelSize(resolution, 120.0);
    final double dy = pixelSize(resolution, 80.0);
    final double[] results = new double[10];
    Arrays.fill(results, 0.0);

    final FloatBuffer layersMap = BufferUtilities.allocateDirect(4 * 4 * resolution * resolution)
        .asFloatBuffer();
    final Random r = new Random();
    for (int y=0; y<resolution; y++) {
      for (int x=0; x<resolution; x++) {
        layersMap.put(r.nextFloat() * 8.f);
      }
    }

    StopWatch sw = new StopWatch("Performance stats");
    runTest(false, false, sw, layersMap, resolution, dx, dy, results);
    runTest(true, false, sw, layersMap, resolution, dx, dy, results);
    runTest(false, true, sw, layersMap, resolution, dx, dy, results);
    runTest(true, true, sw, layersMap, resolution, dx, dy, results);
  }
}
