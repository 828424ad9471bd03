package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.util.EnumSet;
import java.util.Set;

import javax.media.opengl.GL4;

import org.welrano.collections.IdentityHashSet;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DContext.Flag;
import org.welrano.lib3d2.C3DGLVersion;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.IC3DOriginProvider;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.welrano.rcp.ExtensionRegistry;
import org.welrano.rcp.Log;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.MemoryTrackerObject;
import org.welrano.util.SystemInfo;

/**
 * The render core class. This class coordinates the display of the 3D contents in
 * multiple actual 3D views and evaluates the effects on the scene, using render
 * content units and render effect units.
 * 
 * Sequence of a render call:
 *   1. All render content units are initialized.
 *   2. Effect units evaluate their targets, registering them in the units coordinator.
 *   3. The units coordinator coordinates the resources.
 *   4. Effect units are initialized.
 *   5. For each render content, every active effect unit renders its instances and
 *      passes with the content units of that render content, then the active effect
 *      units of that render content apply their effects.
 */
public class C3DRenderCore extends MemoryTrackerObject implements IC3DOriginProvider
{
	private static final Log log = Activator.getDefault().log;
	
	// Set for debugging context-related leaks
	private static final boolean DBG_LEAKS = false;

	// Set by the system property gpuMemoryCheck
	public static final boolean GPU_MEMORY_CHECK =
			System.getProperty("gpuMemoryCheck") != null;
	
	// Developer option. Get the best quality, even if it takes much longer to
	// generate it.
	// Set by the system property forceNonInteractiveRenderingQuality
	public static final boolean FORCE_NON_INTERACTIVE_RENDERING_QUALITY =
			System.getProperty("forceNonInteractiveRenderingQuality") != null;
	
	// Developer option. Use the simple transparency effect unit.
	// Set by the system property forceSimpleTransparency
	public static final boolean FORCE_SIMPLE_TRANSPARENCY =
			System.getProperty("forceSimpleTransparency") != null;

	// Extension registry for render unit factories
	private static final ExtensionRegistry<IC3DRenderUnitFactory> RU_FACTORIES = new ExtensionRegistry<IC3DRenderUnitFactory>(Activator.ID, "renderUnitFactory");

	// Context creation flags
	private EnumSet<Flag> flags;
	
	// Origin provider
	private IC3DOriginProvider originProvider;
	
	// Render hosts, to which this render core is attached. The render core is
	// disposed when the last host is detached.
	private Set<IC3DRenderHost> attachedRenderHosts = new IdentityHashSet<IC3DRenderHost>();
	
	// Render effect units, by requested render content.
	private static final int NUM_CONTENTS = RenderContent.values().length;
	/**
	 * One array per RenderContent, indexed by ordinal. The arrays start empty, so the render loops
	 * need no null check.
	 */
	private IC3DRenderEffectUnit[][] effectUnitsByType =
		new IC3DRenderEffectUnit[NUM_CONTENTS][0];

	// Render content units, all of them and by supported render content.
	private IC3DRenderContentUnit[] allContentUnits = new IC3DRenderContentUnit[0];
	private IC3DRenderContentUnit[][] contentUnitsByType =
		new IC3DRenderContentUnit[NUM_CONTENTS][0];
	
	// Render effect unit being processed
	private IC3DRenderEffectUnit currentEffectUnit = null;
	
	// Units coordinator
	private C3DUnitsCoordinator unitsCoordinator = new C3DUnitsCoordinator();
	
	/**
	 * Static, so it is shared by all render cores.
	 */
	private static int lastRenderCoreHashCodeForDebug = -1;
	
	/**
	 * Creates a new render core. Do not forget to call {@link #createUnits()} to
	 * install all the standard units, if this method is directly called.
	 * @param flags
	 */
	public C3DRenderCore(Flag...flags)
	{
		// A null origin provider falls back to the zero origin provider.
		this(null, flags);
	}
	
	/**
	 * Creates a new render core with the given origin provider. The zero origin
	 * provider is used when it is {@code null}.
	 * @param originProvider
	 * @param flags
	 */
	protected C3DRenderCore(IC3DOriginProvider originProvider, Flag...flags)
	{
		printDebugInfo("Creating render core");
		this.originProvider = originProvider != null? originProvider : C3DOrigin.ZERO_PROVIDER;
		// EnumSet.of needs a first element, so an empty varargs array goes to noneOf instead of
		// reading flags[0]. flags[0] appears twice in the call, but the set keeps it once.
		this.flags = flags.length == 0?
				EnumSet.noneOf(C3DContext.Flag.class) :
				EnumSet.of(flags[0], flags);
	}
	
	/**
	 * Returns the context creation flags
	 * @see C3DContext.Flag
	 */
	public final EnumSet<C3DContext.Flag> getFlags() { return flags; }
	
	/**
	 * Create this world units in one single shot. A render core must be created and
	 * this creation step immediately invoked before any other usage.
	 * @return this render core
	 */
	public C3DRenderCore createUnits()
	{
		// Order of insertion matters
		insert(new C3DMatrixSetupContentUnit(this));
		
		insert(new C3DBasicContentEffectUnit(this, RenderContent.PANORAMA));
		insert(new C3DBasicContentEffectUnit(this, RenderContent.OPAQUE));
		// Order of the wireframe/aux units vs. bounding boxes matters
		insert(new C3DBasicContentEffectUnit(this, RenderContent.WIREFRAME));
		insert(new C3DBasicContentEffectUnit(this, RenderContent.AUX));
		insert(new C3DBoundingBoxEffectUnit(this));
		insert(new C3DGridContentUnit(this));

		// After bounding boxes
		insert(new C3DBasicContentEffectUnit(this, RenderContent.OVERLAY));
		// Bookmark gizmos, over the overlay content
		insert(new C3DGizmoContentUnit(this));
		
		// Factory units are inserted after the standard units. Within each render content they
		// therefore run after them.
		for (IC3DRenderUnitFactory factory : RU_FACTORIES.getRegistry().values())
			factory.insertRenderUnit(this, originProvider);
		
		// Returns this, so a core can be constructed and filled in one expression.
		return this;
	}

	/**
	 * Inserts a render content unit. It takes part in the next call to
	 * {@link #render(GL4, C3DContext, MatricesStack, IImmutableState)}.
	 * @param unit render content unit
	 * @see #remove(IC3DRenderContentUnit)
	 */
	public final void insert(IC3DRenderContentUnit unit)
	{
		if (isDisposed())
		{
			log.severeNoDialog(
					"Trying to insert a render content unit in a disposed render core",
					new Throwable());
			return;
		}
		printDebugInfo("Inserting render content unit " + unit.getLabel() + " " + unit.hashCode());
		allContentUnits = ArrayUtilities.addIfUnique(allContentUnits, unit);
		// A content unit is filed under each render content it supports, so it renders once per
		// matching content. initContent still runs only once, through allContentUnits.
		for (RenderContent type : unit.getSupportedRenderContents())
			contentUnitsByType[type.ordinal()] =
				ArrayUtilities.<IC3DRenderContentUnit>addIfUnique(
						contentUnitsByType[type.ordinal()], unit);
	}

	/**
	 * Inserts a render effect unit. It takes part in the next call to
	 * {@link #render(GL4, C3DContext, MatricesStack, IImmutableState)}.
	 * @param unit render effect unit
	 * @see #remove(IC3DRenderEffectUnit)
	 */
	public final void insert(IC3DRenderEffectUnit unit)
	{
		if (isDisposed())
		{
			log.severeNoDialog(
					"Trying to insert a render effect unit in a disposed render core",
					new Throwable());
			return;
		}
		printDebugInfo("Inserting render effect unit  " + unit.getLabel() + " " + unit.hashCode());
		int type = unit.requestedContent().ordinal();
		effectUnitsByType[type] =
				ArrayUtilities.addIfUnique(effectUnitsByType[type], unit);
	}
	
	/**
	 * Removes a render content unit and disposes its data for the contexts of
	 * all attached render hosts.
	 * @param unit render content unit
	 * @see #insert(IC3DRenderContentUnit)
	 */
	public final void remove(IC3DRenderContentUnit unit)
	{
		if (isDisposed())
		{
			log.severeNoDialog(
					"Trying to remove a render content unit from a disposed render core",
					new Throwable());
			return;
		}
		printDebugInfo("Removing render content unit " + unit.getLabel() + " " + unit.hashCode());
		allContentUnits = ArrayUtilities.<IC3DRenderContentUnit>remove(allContentUnits, unit);
		for (RenderContent type : unit.getSupportedRenderContents())
			contentUnitsByType[type.ordinal()] =
				ArrayUtilities.<IC3DRenderContentUnit>remove(
						contentUnitsByType[type.ordinal()], unit);
		// Data is released only for contexts of hosts attached at this moment.
		for (IC3DRenderHost renderHost : attachedRenderHosts)
			unit.disposeContextSpecificData(renderHost.getC3DContext());
	}
	
	/**
	 * Removes a render effect unit and disposes its data for the contexts of
	 * all attached render hosts.
	 * @param unit render effect unit
	 * @see #insert(IC3DRenderEffectUnit)
	 */
	public final void remove(IC3DRenderEffectUnit unit)
	{
		if (isDisposed())
		{
			log.severeNoDialog(
					"Trying to remove a render effect unit from a disposed render core",
					new Throwable());
			return;
		}
		printDebugInfo("Removing render effect unit  " + unit.getLabel() + " " + unit.hashCode());
		int type = unit.requestedContent().ordinal();
		// requestedContent selects the bucket here. It must return the same value as it did at
		// insertion, or the unit is not found in its bucket.
		effectUnitsByType[type] =
				ArrayUtilities.<IC3DRenderEffectUnit>remove(effectUnitsByType[type], unit);
		for (IC3DRenderHost renderHost : attachedRenderHosts)
			unit.disposeContextSpecificData(renderHost.getC3DContext());
	}
	
	/**
	 * Returns the render content unit that is an instance of this class.
	 * Used to connect the units to external stimuli.
	 * @param clazz
	 * @return the first matching unit, or {@code null}
	 */
	public final IC3DRenderContentUnit
			getRenderContentUnit(Class<? extends IC3DRenderContentUnit> clazz)
	{
		for (IC3DRenderContentUnit unit : allContentUnits)
			if (clazz.isInstance(unit)) return unit;
		return null;
	}
	
	/**
	 * Returns the render effect unit that is an instance of this class.
	 * Used to connect the units to external stimuli.
	 * @param clazz
	 * @return the first matching unit, or {@code null}
	 */
	public final IC3DRenderEffectUnit
	getRenderEffectUnit(Class<? extends IC3DRenderEffectUnit> clazz)
	{
		for (IC3DRenderEffectUnit[] units : effectUnitsByType)
			for (IC3DRenderEffectUnit unit : units)
				if (clazz.isInstance(unit)) return unit;
		return null;
	}
	
	/**
	 * Non-null only while render is running.
	 */
	public final IC3DRenderEffectUnit getCurrentRenderEffectUnit()
	{
		return currentEffectUnit;
	}
	
	/**
	 * The render call
	 * @param gl
	 * @param context
	 * @param mStack
	 * @param illuminationState
	 */
	public final void
		render(GL4 gl, C3DContext context, MatricesStack mStack, IImmutableState illuminationState)
	{
		if (isDisposed())
		{
			log.severeNoDialog("Trying to render a disposed render core", new Throwable());
			return;
		}
		try
		{
			unitsCoordinator.recordInfo(gl, context);
			// Note: must save and restore the illumination state, or bind
			// and unbind FBOs, getting the render target back, etc.
			IImmutableState state = context.getRenderer().setPolygonOffsetOn(
					illuminationState,
					RendererHelper.PolygonOffsetMode.JAVA.factor,
					RendererHelper.PolygonOffsetMode.JAVA.units);
			state = context.getRenderer().setBlendOn(state,
					BlendFunc.SRC_ALPHA, BlendFunc.ONE_MINUS_SRC_ALPHA);
			logToGLTrace(context, "C3DRenderCore render begin", -1);

			// Initialize all the units
			for (IC3DRenderContentUnit contentUnit : allContentUnits)
			{
				logToGLTrace(context, "init content", -1, contentUnit);
				IImmutableState newState = contentUnit.initContent(gl, context, mStack, state);
				// A null result keeps the previous state. The state is chained, so each content
				// unit starts from the changes made by the ones before it.
				if (newState != null) state = newState;
			}
			// Effect units are evaluated in increasing order of the render contents.
			for (int ct=0; ct<NUM_CONTENTS; ct++)
				for (IC3DRenderEffectUnit effectUnit : effectUnitsByType[ct])
				{
					logToGLTrace(context, "evaluate target for effect ", ct, effectUnit);
					currentEffectUnit = effectUnit;
					effectUnit.evaluateTargetForEffect(gl, context, unitsCoordinator);
				}
			
			// Coordinate resources
			unitsCoordinator.coordinateResources(gl, context);
			
			// Effect units are initialized in increasing order of the render contents.
			for (int ct=0; ct<NUM_CONTENTS; ct++)
				for (IC3DRenderEffectUnit effectUnit : effectUnitsByType[ct])
				{
					logToGLTrace(context, "init effect ", ct, effectUnit);
					currentEffectUnit = effectUnit;
					effectUnit.initEffect(gl, context, mStack, state, unitsCoordinator);
				}
			
			final IImmutableState initialState = state;

			// For each render content, every active effect unit renders its instances
			// and passes with the content units of that render content, then the
			// active effect units of that render content apply their effects.
			for (int ct=0; ct<NUM_CONTENTS; ct++)
			{
				for (IC3DRenderEffectUnit effectUnit : effectUnitsByType[ct])
				{
					logToGLTrace(context, "start effect", ct, effectUnit);
					// The trace line is written even for inactive units. Only active units become
					// the current unit.
					if (!effectUnit.isActive(context)) continue;
					currentEffectUnit = effectUnit;
					final RenderContent content = effectUnit.requestedContent();
					// This holds because insert files each effect unit under the ordinal of its
					// requestedContent.
					assert content.ordinal() == ct;
					context.currentRenderContentType = content;
					for (int instance=0; instance<effectUnit.numInstances(context); instance++)
					{
						logToGLTrace(context, "effect preinstance " + instance, ct, effectUnit);
						IImmutableState instanceState =
							effectUnit.preEffectInstance(gl, context, mStack, instance, state);
						if (instanceState != null) state = instanceState;
						
						final IImmutableState instanceBeginState = state;
						
						for (int pass=0; pass<effectUnit.numPasses(context); pass++)
						{
							logToGLTrace(context, "effect instance " + instance + " prepass " + pass, ct, effectUnit);
							IImmutableState pstate =
									effectUnit.preEffectPass(gl, context, mStack, pass, state);
							if (pstate != null) state = pstate;
							for (IC3DRenderContentUnit contentUnit: contentUnitsByType[ct])
							{
								logToGLTrace(context, "effect instance " + instance + " pass " + pass, ct, effectUnit, contentUnit);
								contentUnit.renderContent(
										content, gl, context, mStack, state);
							}	
							logToGLTrace(context, "effect instance " + instance + " postpass " + pass, ct, effectUnit);
							effectUnit.postEffectPass(gl, context, mStack, pass, state);
							// Restore the state
							state = instanceBeginState;
						}
						logToGLTrace(context, "effect postinstance " + instance, ct, effectUnit);
						effectUnit.postEffectInstance(gl, context, mStack, instance, state);
						// Restore the state
						state = initialState;
					}
				}
				
				// Apply the effects of this render content
				for (IC3DRenderEffectUnit effectUnit : effectUnitsByType[ct])
				{
					if (!effectUnit.isActive(context)) continue;
					logToGLTrace(context, "apply effect ", ct, effectUnit);
					currentEffectUnit = effectUnit;
					effectUnit.applyEffect(gl, context, mStack, state);
				}
			}
			logToGLTrace(context, "C3DRenderCore render end", -1);
		}
		catch(Throwable t)
		{
			// currentEffectUnit is set before each effect unit call, so it names the unit that
			// failed. It is null when the failure came from recordInfo or a content unit's
			// initContent.
			if (currentEffectUnit == null)
			{
				log.severeNoDialog("Error while rendering", t);
			}
			else if (currentEffectUnit.requestedContent() == RenderContent.ATTRIBUTES)
			{
				log.warning("Error while rendering shadow, ambient occlusion, viewsheds or laser lines. Disabling these features.", t);
				// A failure in an ATTRIBUTES effect unit clears this flag on this context and logs
				// a warning. Failures in any other unit are only logged.
				context.supportsShadowsAndSSAO = false;
			}
			else
				log.severeNoDialog("Error while rendering on unit " + currentEffectUnit, t);
		}
		finally
		{
			// Reset so that getCurrentRenderEffectUnit returns null outside render, and so that a
			// later failure is not blamed on a stale unit.
			currentEffectUnit = null;
		}
		
	}
	
	/**
	 * Call only before dispose, because allContentUnits is null afterwards.
	 */
	public int getFaceCount()
	{
		int c = 0;
		for (IC3DRenderContentUnit ru : allContentUnits)
			c += ru.getFaceCount();
		return c;
	}

	public int getSelectedFaceCount()
	{
		int c = 0;
		for (IC3DRenderContentUnit ru : allContentUnits)
			c += ru.getSelectedFaceCount();
		return c;
	}

	@Override
	public final C3DOrigin<?> getOrigin()
	{
		return originProvider.getOrigin();
	}

	public final boolean isDisposed()
	{
		// A null allContentUnits is the only disposed marker. Every public mutator and render
		// check it first.
		return allContentUnits == null;
	}
	
	@Override
	public String toString()
	{
		if (isDisposed()) return "(*Disposed*)"; 
		
		StringBuilder sb = new StringBuilder();
		sb.append("Content Units:");
		for (IC3DRenderContentUnit contentUnit : allContentUnits)
			sb.append(contentUnit.getLabel()).append('\n');
		sb.append("Effect Units:");
		for (int ct=0; ct<effectUnitsByType.length; ct++)
		{
			sb.append("Render Content Type: ").append(RenderContent.values()[ct].toString());
			for (IC3DRenderEffectUnit effectUnit : effectUnitsByType[ct])
				sb.append(effectUnit.getLabel()).append('\n');
		}	
		return sb.toString();
		
	}
	// Render host interface	
	public void attach(IC3DRenderHost renderHost)
	{
		if (isDisposed())
		{
			log.severeNoDialog(
					"Attaching to disposed render core",
					new Throwable());
			return;
		}
		printDebugInfo("Attaching host " + renderHost.hashCode());
		attachedRenderHosts.add(renderHost);
	}

	public void detach(IC3DRenderHost renderHost)
	{
		if (isDisposed())
		{
			log.severeNoDialog(
					"Detaching from disposed render core",
					new Throwable());
			return;
		}
		printDebugInfo("Detaching host " + renderHost.hashCode());
		// Context data is released while the host is still attached. remove(...) walks the same
		// set, so a unit removed now still frees this context's data.
		disposeContextSpecifcData(renderHost.getC3DContext());
		attachedRenderHosts.remove(renderHost);
		// Detaching the last host disposes the core, so a host attached afterwards is rejected.
		if (attachedRenderHosts.isEmpty()) dispose();
	}

	/**
	 * This has no disposed check of its own. detach performs that check before calling it.
	 */
	public void disposeContextSpecifcData(C3DContext context)
	{
		for (IC3DRenderContentUnit contentUnit : allContentUnits)
			contentUnit.disposeContextSpecificData(context);
		for (int ct=0; ct<effectUnitsByType.length; ct++)
			for (IC3DRenderEffectUnit effectUnit : effectUnitsByType[ct])
				effectUnit.disposeContextSpecificData(context);
		unitsCoordinator.clearInfo(context);
	}

	public void dispose()
	{
		printDebugInfo("Disposing render core");
		// dispose does nothing while any host is attached. Detach the hosts first, or let detach
		// call dispose.
		if (!attachedRenderHosts.isEmpty())
		{
			log.severeNoDialog(
					"Disposing non-empty render core",
					new Throwable());
			return;
		}
		
		for (IC3DRenderContentUnit contentUnit : allContentUnits)
			contentUnit.dispose();
		for (int ct=0; ct<effectUnitsByType.length; ct++)
			for (IC3DRenderEffectUnit effectUnit : effectUnitsByType[ct])
				effectUnit.dispose();
		
		// Release the references; a null allContentUnits marks the core as disposed
		allContentUnits = null;
		contentUnitsByType = null;
		effectUnitsByType = null;
		originProvider = null;
		flags = null;
		unitsCoordinator = null;
	}

	public Set<IC3DRenderHost> getAttachedRenderHosts()
	{
		return attachedRenderHosts;
	}

	public final void redrawViews()
	{
		for (IC3DRenderHost renderHost : attachedRenderHosts)
			renderHost.requestRedraw();
	}
	
	public final void redrawViewsWithThisToolDispatcher(ITargetToolDispatcher toolDispatcher)
	{
		for (IC3DRenderHost renderHost : attachedRenderHosts)
			if (renderHost instanceof C3DOnscreen &&
				((C3DOnscreen) renderHost).getToolDispatcher() == toolDispatcher)
				renderHost.requestRedraw();
	}

	public String getMemoryTrackerInfo()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("C3DContexts ( ");
		for (IC3DRenderHost attachedRenderHost : getAttachedRenderHosts())
			sb.append(attachedRenderHost.getC3DContext().getMemoryTrackerName()).append(' ');
		sb.append(')');
		return sb.toString();
	}

	public long getMemoryTrackerSize()
	{
		return 0;
	}

	public String getMemoryTrackerName()
	{
		// The disposed marker is appended to the name, so the memory tracker can show cores that
		// are still referenced after disposal.
		return "C3DRenderCore " + (allContentUnits == null? "(*Disposed*)" : "");
	}
	
	public boolean hasTerrain()
	{
		return false;
	}

	public static void logToGLTrace(C3DContext context,
			String message, int contentType, IC3DRenderUnit ... units)
	{
		// Returns before building the message, so tracing costs nothing when it is off.
		if (C3DUtilities.TRACE_GL == null) return;
		// A content type of -1 omits the content part. Two units are labelled as effect unit then
		// content unit, and any other count adds no unit label.
		String s = "[ C3DContext " + context.hashCode() +
				(contentType >= 0? 
					" - " +
					"RenderContent " + RenderContent.values()[contentType].toString() : "")+
				(units.length == 2? 
						" - " +
						"RenderEffectUnit " + units[0].getLabel() + " - " +
						"RenderContentUnit " + units[1].getLabel() : 
					units.length == 1? 
							" - " +
							"RenderUnit " + units[0].getLabel() :		
							"") +
				" - " + message + " ]";
		C3DUtilities.TRACE_GL.println(s);
	} 
	
	private void printDebugInfo(String message)
	{
		// Output happens only when DBG_LEAKS is set and the core has faces. After a core prints,
		// its further messages are suppressed until another core prints.
		if (!DBG_LEAKS || getFaceCount() == 0 || lastRenderCoreHashCodeForDebug == hashCode())
			return;
		// To enable one specific memory context
		lastRenderCoreHashCodeForDebug = hashCode();
		String info = message + " to C3DRenderCore " + lastRenderCoreHashCodeForDebug +
		" having " + getFaceCount() + " faces.";
		System.err.println(info);
		System.err.println(toString());
		java.awt.Toolkit.getDefaultToolkit().beep();	
	}
	
	//------------------------------------------------------------
	// GPU memory tracking
	//
	private static final String NVX_GPU_MEMORY_INFO = "GL_NVX_gpu_memory_info";
	private static final int GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX = 0x9047;
	private static final int GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX = 0x9049;
	
	// null: not computed, TRUE: yes, FALSE: no
	private static Boolean hasNvidiaMemoryExtension = null;
	
	private static final String ATI_GPU_MEMORY_INFO = "GL_ATI_meminfo";
	private static final int TEXTURE_FREE_MEMORY_ATI = 0x87FC;
	
	// null: not computed, TRUE: yes, FALSE: no
	private static Boolean hasATIMemoryExtension = null;
	
	/**
	 * 1024 * 1024 * 1024 = 1,073,741,824 bytes. This is the floor used when the ATI query or the
	 * native query gives no usable total.
	 */
	private static final long MIN_DEDICATED_VRAM = 1024L*1024*1024;
	private static long dedicatedVRAM = -1L;	
	/**
	 * Retrieves free GPU memory in bytes.
	 * 
	 * @param gl
	 *            The OpenGL context used for the query
	 */
	public static long getFreeGPUMemoryInBytes(GL4 gl)
	{
		// Both extension flags are set together, so hasATIMemoryExtension is non-null whenever
		// hasNvidiaMemoryExtension is.
		if (hasNvidiaMemoryExtension == null)
		{
			hasNvidiaMemoryExtension = C3DGLVersion.hasExtension(NVX_GPU_MEMORY_INFO);
			hasATIMemoryExtension = C3DGLVersion.hasExtension(ATI_GPU_MEMORY_INFO);
		}
		if (hasNvidiaMemoryExtension)
		{
			int[] mem = new int[1];
			gl.glGetIntegerv(GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX, mem, 0);
			// The query result is scaled by 1024 to get bytes. It is widened to long first,
			// because 2,097,152 * 1024 = 2,147,483,648 would overflow an int.
			return ((long) mem[0]) * 1024;
		}
		else if (hasATIMemoryExtension)
		{
			// This query fills four integers, so the array needs room for four. Only the first
			// value is used.
			int[] mem = new int[4];
			gl.glGetIntegerv(TEXTURE_FREE_MEMORY_ATI, mem, 0);
			return ((long) mem[0]) * 1024;
		}
		else // Fall backs to native methods
		{
			long mem = SystemInfo.getFreeGPUMemory();
			// A negative native result is reported as 0 bytes.
			return mem >= 0? mem : 0;
		}
	}

	public static long getDedicatedGPUMemoryInBytes(GL4 gl)
	{
		// The value is computed once per process and cached in a static field. Later calls ignore
		// their gl argument.
		if (dedicatedVRAM < 0)
		{
			if (hasNvidiaMemoryExtension == null)
			{
				hasNvidiaMemoryExtension = C3DGLVersion.hasExtension(NVX_GPU_MEMORY_INFO);
				hasATIMemoryExtension = C3DGLVersion.hasExtension(ATI_GPU_MEMORY_INFO);
			}
			if (hasNvidiaMemoryExtension)
			{
				final int[] mem = new int[1];
				gl.glGetIntegerv(GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX, mem, 0);
				// A negative result is clamped to 0. Unlike the other branches, this one applies
				// no MIN_DEDICATED_VRAM floor.
				dedicatedVRAM = Math.max(((long) mem[0]) * 1024, 0);
			}
			else if (hasATIMemoryExtension)
			{
				int[] mem = new int[4];
				gl.glGetIntegerv(TEXTURE_FREE_MEMORY_ATI, mem, 0);
				// With this extension, free texture memory stands in for dedicated memory, and it
				// is never reported below MIN_DEDICATED_VRAM.
				dedicatedVRAM  = Math.max(((long) mem[0]) * 1024, MIN_DEDICATED_VRAM);
			}
			else // Fall backs to native methods
			{
				long total = SystemInfo.getTotalGPUMemory();
				dedicatedVRAM = total >= 0? total : MIN_DEDICATED_VRAM;
			}
		}
		return dedicatedVRAM;
	}
	
	protected final IC3DRenderEffectUnit createTransparencyEffectUnit()
	{
		// The FORCE_SIMPLE_TRANSPARENCY system property chooses between the two units once per
		// call.
		return C3DRenderCore.FORCE_SIMPLE_TRANSPARENCY?
				new C3DSimpleTransparencyEffectUnit(this) :
				new C3DTransparencyEffectUnit(this);
	}
}
