package org.welrano.lib3d2.units;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector2Df;

/** 
 * Tracks information about contexts, it routes information to render units (that need info about the renderer), and requests 
 * resource redistribution to renderer units
 */
public class C3DUnitsCoordinator {

	// DEBUGGING
	private final static boolean DBG = false;
	private static StringBuilder dbgLog = new StringBuilder();
	private static long dbgLastDump = 0;

	private final static int TIME_DELAY = 3000;

    public static class ResourceImpact {
        protected long memImpact = 0;
        protected double qualityImpact = 0;
        final long getMemImpact() { return memImpact; }
        final double getQualityImpact() { return qualityImpact; }
        final void setMemImpact(long memImpact) { this.memImpact = memImpact; }
    }

    // generic class describing result of a coordinator step for a unit for a specific context: if it is active, its options for
    // resource impact, current best option
    static class RenderUnitContextInfo {
        protected boolean active;
        protected final List<ResourceImpact> options = new LinkedList<>();
        protected ResourceImpact bestOption = null;
        protected long lastChoiceTimestamp = -1;
    }

	private class C3DContextInfo {
		long timestamp;
		boolean tumbling = false;
		boolean tumblingChanged;
		float fps;
		int fboDimI, fboDimJ;
	}
	private static class GlobalInfo {
		long freeGPUMemory = 0;
		long dedicatedGPUMemory = 0;
	}

	private final GlobalInfo globInfo = new GlobalInfo();
	private final Map<C3DContext, C3DContextInfo> ctxInfos = new HashMap<>();
	private final Map<IC3DRenderUnit, Map<C3DContext, RenderUnitContextInfo>> unitCtxInfos =  new HashMap<>();

    /**
     * Adds the resource impact options for a render unit: only the default impact when interactive quality changes
     * are disabled; otherwise the previous best option (if chosen recently and tumbling did not change), or all the
     * interacting impacts
     * 
     * @param context context to which the info refer to
     * @param info output info for the specific unit
     * @param defaultImpact resource impact in case no other impact has to be considered
     * @param interactingImpacts other impacts to be considered: can be used to quickly reduce the quality of
     * the rendering in case something significant happens (e.g., during tumbling)
     */
    <T extends ResourceImpact> void addInteractiveOptions(C3DContext context, RenderUnitContextInfo info, T defaultImpact, T[] interactingImpacts) {
    	if(C3DRenderCore.FORCE_NON_INTERACTIVE_RENDERING_QUALITY) {
        	info.options.add(defaultImpact);
    	}else {
        	C3DContextInfo ctxInfo = ctxInfos.get(context);
        	// Reuse the previous best option only if it was chosen less than TIME_DELAY (3000 ms)
        	// before this context's last recordInfo and tumbling did not start or stop. Otherwise
        	// offer all interacting impacts so the coordinator chooses again.
        	if(info.bestOption != null && ctxInfo != null && ctxInfo.timestamp < info.lastChoiceTimestamp + TIME_DELAY && !ctxInfo.tumblingChanged) {
        		info.options.add(info.bestOption);
        	}else {
        		Collections.addAll(info.options, interactingImpacts);
        	}
    	}
    }

	/** Signals that a new rendering operation has started with the specified context */
	void recordInfo(GL4 gl, C3DContext context) {
		globInfo.freeGPUMemory = C3DRenderCore.getFreeGPUMemoryInBytes(gl);
		globInfo.dedicatedGPUMemory = C3DRenderCore.getDedicatedGPUMemoryInBytes(gl);
		C3DContextInfo info = ctxInfos.get(context);
		if(info == null) {
			info = new C3DContextInfo();
			ctxInfos.put(context, info);
		}
		final Vector2Df viewportSize = context.getViewport().getSize().getGL();
		info.timestamp = System.currentTimeMillis();
		// True only on the recordInfo call where the tumbling state flips.
		info.tumblingChanged = info.tumbling ^ context.isTumbling();
		info.tumbling = context.isTumbling();
		info.fps = context.getFilteredFPS();
		// Truncated and kept at least 1, so a zero-sized or heavily scaled-down viewport still
		// gets a 1x1 FBO. For example, 1920 * 0.5 gives 960.
		info.fboDimI = Math.max(1, (int) (viewportSize.x() * context.viewportScaleX));
		info.fboDimJ = Math.max(1, (int) (viewportSize.y() * context.viewportScaleY));
	}
	
	/** Returns the screen-resolution of the FBO used for context rendering (as solved by the coordinator) */
	int getFBODimI(C3DContext context) {
		C3DContextInfo info = ctxInfos.get(context);
		// 0 means recordInfo has not run for this context.
		return info != null ? info.fboDimI : 0;
	}

	/** Returns the screen-resolution of the FBO used for context rendering (as solved by the coordinator) */
	int getFBODimJ(C3DContext context) {
		C3DContextInfo info = ctxInfos.get(context);
		return info != null ? info.fboDimJ : 0;
	}
	
	/** Returns the screen-resolution of the FBO used for context rendering (as solved by the coordinator) */
	int[] getFBODim(C3DContext context) {
		C3DContextInfo info = ctxInfos.get(context);
		return new int[] { info != null ? info.fboDimI : 0 , info != null ? info.fboDimJ : 0};
	}
	
	/** Returns the smallest FBO resolution covering all contexts on which the render unit is active */
	int[] getMinimalFBODim(IC3DRenderEffectUnit unit) {
		// Dimensions are taken per component, so width and height may come from different
		// contexts. The result is {0, 0} when the unit is active on no recorded context.
		int[] fboDims = new int[2];
		for(Map.Entry<C3DContext, C3DContextInfo> entry : ctxInfos.entrySet()) {
			RenderUnitContextInfo unitInfo = getUnitInfo(unit, entry.getKey());
			if(unitInfo != null && unitInfo.active) {
				fboDims[0] = Math.max(fboDims[0], entry.getValue().fboDimI);
				fboDims[1] = Math.max(fboDims[1], entry.getValue().fboDimJ);
			}
		}
		return fboDims;
	}
	
	/** Returns the dedicated memory on the GPU */
	long getDedicatedGPUMemory() {
		return globInfo.dedicatedGPUMemory;
	}

	/** Clears all info associated with the context */
	void clearInfo(C3DContext context) {
		// The unit maps themselves remain, possibly empty, after the context is removed.
		ctxInfos.remove(context);
		for(Map<C3DContext, RenderUnitContextInfo> x : unitCtxInfos.values()) {
			x.remove(context);
		}
	}

	/** Returns the info for the specified render unit */
	RenderUnitContextInfo getUnitInfo(IC3DRenderUnit unit, C3DContext context) {
		Map<C3DContext, RenderUnitContextInfo> map = unitCtxInfos.get(unit);
		return map == null ? null : map.get(context);
	}

	/** Returns the info for the specified render unit; if it is not available creates one using reflection on the provided class */
	<T extends RenderUnitContextInfo> T getOrAddUnitInfo(IC3DRenderUnit unit, C3DContext context, Class<T> outputClass) {
		Map<C3DContext, RenderUnitContextInfo> map = unitCtxInfos.get(unit);
		if (map == null) {
			map = new HashMap<>();
			unitCtxInfos.put(unit, map);
		}
		RenderUnitContextInfo info = map.get(context);
		if (info == null) {
			try {
				// Needs an accessible no-arg constructor. On failure the error is logged, nothing
				// is stored and null is returned.
				info = outputClass.newInstance();
				map.put(context, info);
			} catch (Throwable e) {
				Activator.getDefault().log.severeNoDialog(e);
			}
		}
		return (T) info;
	}

    /** Implements the util-base coordinator module */
    void coordinateResources(GL4 gl, C3DContext context) {
        // recordInfo must already have run for this context, since info.tumbling is read without a
        // null check.
        C3DContextInfo info = ctxInfos.get(context);
    	Map<IC3DRenderUnit, RenderUnitContextInfo> infoByUnit = new HashMap<>();
    	// Every registered unit is expected to hold info for this context; a unit without it maps
    	// to null here.
    	unitCtxInfos.entrySet().forEach(e -> infoByUnit.put(e.getKey(), e.getValue().get(context)));
        
        long availableMem = globInfo.dedicatedGPUMemory;
        long minRequiredMem = availableMem;
        
        // Computes fraction of GPU memory to use for premium resources, using the linear rule of the free GPU memory requested interval to the available memory
        double freeGPUInterval = 0.5;
        if(globInfo.freeGPUMemory > 0) {
            // The fraction ranges from 0.25 to 0.5. For example, 4 GiB dedicated and 0.5 GiB free
            // give 0.25 + 0.125 = 0.375, so premiumMem is 1.5 GiB. A free amount of 0 is treated
            // as unknown and gives 0.5.
            freeGPUInterval = 0.25 + MathUtilities.clamp(0.0,  0.25, ((double) globInfo.freeGPUMemory) / minRequiredMem);
        }
        long premiumMem =  (long) (minRequiredMem * freeGPUInterval);
        
        // Computes the premium quality level: while tumbling, linear in the fps between 10 and 60 fps; otherwise full quality
        double premiumQuality = info.tumbling ? MathUtilities.clamp(0.0, 1.0, (info.fps - 10) / (60.0 - 10)) : 1.0;
        
        IC3DRenderUnit[] units = infoByUnit.keySet().toArray(new IC3DRenderUnit[0]);
        int choice[] = new int[units.length];
        int bestChoice[] = new int[units.length];
        double bestChoiceQuality = Double.MAX_VALUE;
        long bestChoiceMemory = Long.MAX_VALUE;
        boolean availableFit = false;
        
        // Tries every combination of option indices, like an odometer, so the cost is the product
        // of the units' option counts. Every active unit needs at least one option, or
        // options.get(choice[i]) throws.
        for(;;) {
        	// tests combination
            long memTotal = 0;
            double qualityTotal = 0;
            int i = 0;
            for(IC3DRenderUnit unit : units) {
            	RenderUnitContextInfo unitInfo = infoByUnit.get(unit);
            	if(unitInfo.active) {
                	ResourceImpact resourceImpact = unitInfo.options.get(choice[i]);
                	memTotal += resourceImpact.getMemImpact();
        			// if no change in determining the resource impact, lowers importance of the error, to steer the choice towards the configuration
                	// with the same level of resources as used in the previous configuration, to reduce oscillations between two (or more) similar 
                	// configurations
                	double qualityWeight = info.tumblingChanged || unitInfo.bestOption != resourceImpact ? 1 : 0.5;
                	qualityTotal += qualityWeight * Math.abs(resourceImpact.getQualityImpact() - premiumQuality);
            		}
                i++;
            }
            // Strict comparison, so a total exactly equal to premiumMem does not fit.
            boolean isFit = memTotal < premiumMem;
            if(isFit) {
            	// looks for the choice with minimal quality deviation compared to desired premium quality
            	if(!availableFit || qualityTotal < bestChoiceQuality) {
            		bestChoiceQuality = qualityTotal;
            		System.arraycopy(choice, 0, bestChoice, 0, units.length);
            		availableFit = true;
            		}
            }else if(!availableFit) {
            	// no available combination of impacts fits the premium quality: then selects the configuration with minimal impact (which
            	// will be sacrificed to keep the application usable) 
            	if(memTotal < bestChoiceMemory || (memTotal == bestChoiceMemory && qualityTotal < bestChoiceQuality)) {
            		bestChoiceMemory = memTotal;
            		bestChoiceQuality = qualityTotal;
            		System.arraycopy(choice, 0, bestChoice, 0, units.length);
            		}
            }
            
            // next combination; stops once every unit has wrapped around
            boolean carry = true;
            // Unit 0 is the fastest-changing digit. The loop ends only when the last unit wraps,
            // which is after the final combination. With no units, carry stays true and one empty
            // combination is tested.
            for(int u = 0; carry && u < choice.length; u++) {
            	RenderUnitContextInfo unitInfo = infoByUnit.get(units[u]);
            	carry = choice[u] + 1 >= unitInfo.options.size();
            	choice[u] = carry ? 0 : choice[u] + 1;
            }
            if(carry) break;
        }

        for(int u = 0; u < units.length; u++) {
        	RenderUnitContextInfo unitInfo = infoByUnit.get(units[u]);
        	// Inactive units keep no best option, so the reuse check in addInteractiveOptions
        	// cannot apply to them.
        	unitInfo.bestOption = unitInfo.active ? unitInfo.options.get(bestChoice[u]) : null;
        	// The timestamp is refreshed only when there was a real choice. A reused single option
        	// does not extend it, so the reuse window closes 3 s after the last real choice and
        	// forces a new evaluation.
        	if(unitInfo.options.size() > 1) unitInfo.lastChoiceTimestamp = info.timestamp;
        }
    }
}
