/*
 * Keeps one GPU vertex buffer set per Buffers kind (shaded, textured, wireframe, markers, blocks,
 * lines, double lines, nodes) for the scene objects of one BufferUpdateType, and draws them for
 * each render content pass. refreshBuffers, updateBuffers and the hide/show calls only queue work
 * or flag the visibility buffers; initContent looks up the shaders and runs update, which refills
 * the buffers fully or in place, rewrites the per-vertex IDs and selection codes and refreshes the
 * context's visibility buffers. renderContent then issues draw calls, always binding the context's
 * visibility buffer handle for a kind before this unit's own handle. bufferSpans records where
 * each object's data sits in every buffer and ties the fill, highlight and visibility steps
 * together. dispose() drops the buffer sets, and dispose(GL4) frees the GPU handles and material
 * textures.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.Mode;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.TexGL;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES2;
import javax.media.opengl.GL4;

import org.welrano.collections.IdentityHashSet;
import org.welrano.collections.RefList;
import org.welrano.collections.Tuple2;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DComponentObject;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.welrano.lib3d2.buffers.BuffersToTypesSet;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.buffers.C3DBufferMaterial;
import org.welrano.lib3d2.buffers.C3DBufferObjectIteration;
import org.welrano.lib3d2.buffers.C3DBufferObjects;
import org.welrano.lib3d2.buffers.C3DBufferObjects.C3DBufferObjectsHandle;
import org.welrano.lib3d2.buffers.C3DBufferObjects.Type;
import org.welrano.lib3d2.buffers.C3DVisibilityBuffers;
import org.welrano.lib3d2.buffers.IC3DBufferObject;
import org.welrano.lib3d2.buffers.IC3DBufferObject.FillType;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.eclipse.ui.services.IDisposable;

/**
 * Each array field sized by N_BUFFERS is indexed by a Buffers ordinal, and the constructor fills
 * every slot, so loops over all N_BUFFERS entries can call getCount without null checks.
 */
final public class C3DBufferContentUnit extends C3DAbstractContentUnit implements IC3DDisposable, IDisposable {

    public static final boolean DBG = false;

    // related to highlight/selection:
    public static enum HighlightColor {
        /**
         * Ordinal 0 matters: fillWithZero clears every SEL entry to 0, which reads as NONE, and
         * COLOR_MASK_UNHIGHLIGHTED is the bit 1 << 0.
         */
        NONE, // leave as first element !
        SELECTION_LEAD,
        SELECTION,
        HOVER,
        /**
         * CUSTOM is left out of the color masks and of the colors uniform, since both are sized
         * from values().length - 1 (5 - 1 = 4 slots, ordinals 0 to 3).
         */
        CUSTOM;

        /**
         * The ordinal serves as the slot index in the colors uniform (times 4) and as the bit
         * position in the color masks.
         */
        public int getInt() {
            return this.ordinal();
        }

        /**
         * The value written into SEL buffers, for example HOVER gives 3.0f.
         */
        public float getFloat() {
            return getInt();
        }
    }

    /**
     * Nine kinds, so nine buffer sets, handles and erase counters.
     */
    public static final int N_BUFFERS = Buffers.valuesro().length;

    /**
     * Chooses which scene objects this unit holds (DYNAMIC uses a separate scene query) and which
     * visibility buffers of each context it works with; face counts are kept only for STATIC.
     */
    private final C3DScene.BufferUpdateType bufferUpdateType;

    // buffers
    private C3DBufferObjects[] bufferObjects = new C3DBufferObjects[N_BUFFERS];

    /**
     * Created from the matching buffer set; drawArrays and the textured paths turn it into
     * renderer state, and dispose(GL4) releases it.
     */
    private C3DBufferObjectsHandle[] bufferHandles = new C3DBufferObjectsHandle[N_BUFFERS];

    // content
    private boolean refreshAll = true;
    /**
     * Identity-based queue of objects to refill, filled by refreshBuffers and updateBuffers and
     * emptied at every update.
     */
    private IdentityHashSet<IC3DBufferObject> updateObjects = new IdentityHashSet<>();
    /**
     * Only read by isHidden here; each add or remove makes all attached hosts rebuild their
     * visibility buffers.
     */
    private IdentityHashSet<IC3DBufferObject> hideObjects = new IdentityHashSet<>();
    /**
     * Per-buffer total of span lengths zeroed by incremental updates since the last full rebuild;
     * update uses it to force a rebuild once too much of a buffer is dead.
     */
    private int[] eraseCounts = new int[N_BUFFERS];
    /**
     * Maps each object to its spans in every buffer; replaced on each full rebuild, and an object
     * missing here is skipped by the incremental, ID, hover and selection steps.
     */
    private HashMap<IC3DBufferObject, BuffersToBufferObjectSpan> bufferSpans = new HashMap<>();
    
    /**
     * Face count reported by the visibility buffers, kept at 0 unless the update type is STATIC.
     */
    private int faceCount;
    /**
     * Faces of visible selected objects, recounted whenever the selection step runs.
     */
    private int selFaceCount;

    // shaders
    private C3DGLSLProgram vsTNV3D;

    private C3DGLSLProgram vsTV3D;

    private C3DGLSLProgram vsTNV3DAlpha;

    private C3DGLSLProgram vsTV3DAlpha;

    private C3DGLSLProgram vsNV3D;

    private C3DGLSLProgram vsWIREFRAME;

    private C3DGLSLProgram vsPOINTS;

    /**
     * Filled by fillBuffers during a rebuild; each material covers a range of the textured buffers
     * given as a start and count that the draw calls multiply by 3.
     */
    private RefList<C3DBufferMaterial> materials = new RefList<>(C3DBufferMaterial.class);

    /**
     * Largest object count seen in a full rebuild, used only as the starting capacity of later
     * object lists.
     */
    private int maxNumBufObjs;

    /**
     * Selection visibility seen at the previous update; comparing it with the current one detects
     * a toggle.
     */
    private boolean lastSelectionVisibility;

    /**
     * Uniforms for the ATTRIBUTES pass over NV3D; paramsNormalDepth2 is used for the TNV3D pass.
     */
    ParameterHelper paramsNormalDepth1;
    ParameterHelper paramsNormalDepth2;

    // receives the spans erased during an incremental update
    private static final BuffersToBufferObjectSpan tmpToErase = new BuffersToBufferObjectSpan();

    /**
     * Declares the four content kinds this unit renders and builds the nine buffer layouts; the
     * number given with each type is its float count per vertex, for example 6 for normal plus
     * position.
     */
    public C3DBufferContentUnit(C3DRenderCore renderCore, C3DScene.BufferUpdateType bufferUpdateType) {
        super(renderCore, "BufferUnit", //
                RenderContent.OPAQUE, RenderContent.WIREFRAME, RenderContent.TRANSPARENT, RenderContent.ATTRIBUTES);

        paramsNormalDepth1 = new ParameterHelper();
        paramsNormalDepth1.uniform1i("opacityMapUV", -1); // not used
        paramsNormalDepth1.uniform4f("diffuseMat", 1, 1, 1, 1);
        // Built from the first set, so it carries its uniforms before diffuseMat is set.
        paramsNormalDepth2 = new ParameterHelper(paramsNormalDepth1);
        paramsNormalDepth2.uniform4f("diffuseMat", 1, 1, 1, 1);

        this.bufferUpdateType = bufferUpdateType;

        // The first type of every layout holds the geometry; the incremental erase in update
        // writes only into that first type.
        createRenderBuffer(Buffers.NV3D, new C3DBufferObjects(Buffers.NV3D.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.NORMAL3F_VERTEX3F, 6), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.IDs, 2), // Tag
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        // TV3D has no IDs type, which is why the ID refill in update only visits NV3D and TNV3D.
        createRenderBuffer(Buffers.TV3D, new C3DBufferObjects(Buffers.TV3D.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.TEXTURE2F_VERTEX3F, 5), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        createRenderBuffer(Buffers.TNV3D, new C3DBufferObjects(Buffers.TNV3D.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.TEXTURE2F_NORMAL3F_VERTEX3F, 8), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.IDs, 2), // Tag
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        // All line and point kinds share the same layout: 3 position floats plus 1 selection
        // float.
        createRenderBuffer(Buffers.WIREFRAME, new C3DBufferObjects(Buffers.WIREFRAME.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.VERTEX, 3), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        createRenderBuffer(Buffers.MARKERS, new C3DBufferObjects(Buffers.MARKERS.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.VERTEX, 3), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        createRenderBuffer(Buffers.BLOCKS, new C3DBufferObjects(Buffers.BLOCKS.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.VERTEX, 3), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        createRenderBuffer(Buffers.LINES, new C3DBufferObjects(Buffers.LINES.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.VERTEX, 3), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        createRenderBuffer(Buffers.DOUBLELINES, new C3DBufferObjects(Buffers.DOUBLELINES.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.VERTEX, 3), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));

        createRenderBuffer(Buffers.NODES, new C3DBufferObjects(Buffers.NODES.name(), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.VERTEX, 3), //
                new C3DBufferObjects.C3DBufferObject(C3DBufferObjects.Type.SEL, 1) // Rgb
        ));
    }

    /**
     * Stores the set under the kind's ordinal and creates its handle; every Buffers value must
     * pass through here, since later loops index all slots.
     */
    private void createRenderBuffer(Buffers buff, C3DBufferObjects bufferObjects) {
        this.bufferObjects[buff.ordinal()] = bufferObjects;
        this.bufferHandles[buff.ordinal()] = bufferObjects.newHandle();
    }

    /**
     * Returns the handle made in createRenderBuffer; it becomes null after dispose(GL4).
     */
    private C3DBufferObjectsHandle getBufferHandle(Buffers buff) {
        return bufferHandles[buff.ordinal()];
    }

    /**
     * Count of the kind's buffer set, the same value the render methods pass as vertex count.
     */
    public int getBufferObjectsCount(Buffers buff) {
        return bufferObjects[buff.ordinal()].getCount();
    }

    /**
     * Runs in phases: decide whether a full rebuild is needed, refill buffers fully or in place,
     * rewrite shaded IDs, update the visibility buffers, then rewrite the SEL codes for selection
     * and hover. It returns before the SEL step when neither the buffers, the visibility, the
     * selection nor its visibility changed, leaving the old codes in place.
     */
    private void update(GL4 gl, C3DContext context) {
        ArrayList<IC3DBufferObject> allObjectsArray = null;

        // Only worth checking when incremental work is queued and no rebuild is already planned.
        if (!refreshAll && !updateObjects.isEmpty()) {
            for(int i=0;i<N_BUFFERS;i++) {
                // Both limits must be met: with 5000 entries and 2600 erased, 2600 >= 2048 and
                // 2600 >= 2500 force a rebuild; with 10000 entries and 3000 erased, 3000 < 5000
                // keeps the incremental path.
                if (eraseCounts[i] >= 2048 && eraseCounts[i] >= (bufferObjects[i].getCount() / 2)) {
                    // too many erased entries: rebuild everything
                    refreshAll = true;
                    break;
                }
            }
        }

        boolean updated = false;

        if (refreshAll) {
            // all or multiples

            // accumulate all buffers
            BuffersToTypesSet buffersType = null;
            // With queued objects only the buffer types they report are rebuilt; with an empty
            // queue buffersType stays null and every type of every buffer is rewound.
            if (!updateObjects.isEmpty()) {

                buffersType = new BuffersToTypesSet();
                for (IC3DBufferObject o : updateObjects) {
                    // The set of types used can depend on lighting, so useLight is passed through.
                    o.markUsedBuffers(buffersType, context.useLight);
                }

            }

            // textured buffers get all their texture related types refreshed
            if (buffersType == null) {
                // A full rewind refills the materials, so the old list must go first or ranges
                // would pile up.
                materials.clear();
            } else {
                // Once any textured type is touched the material list is rebuilt from scratch, so
                // every texture-related type of both TNV3D and TV3D is added and rewritten
                // together with it.
                if (buffersType.buffersHaveAnyType(Buffers.TNV3D) || buffersType.buffersHaveAnyType(Buffers.TV3D)) {
                    materials.clear();
                    buffersType.addTypeToBuffers(Buffers.TNV3D, Type.TEXTURE);
                    buffersType.addTypeToBuffers(Buffers.TNV3D, Type.TEXTURE2F_NORMAL3F_VERTEX3F);
                    buffersType.addTypeToBuffers(Buffers.TNV3D, Type.TEXTURE2F_VERTEX3F);
                    buffersType.addTypeToBuffers(Buffers.TV3D, Type.TEXTURE);
                    buffersType.addTypeToBuffers(Buffers.TV3D, Type.TEXTURE2F_NORMAL3F_VERTEX3F);
                    buffersType.addTypeToBuffers(Buffers.TV3D, Type.TEXTURE2F_VERTEX3F);
                }
            }

            // rewind buffers
            for (Buffers buff : Buffers.valuesro) {
                // Partial path: skip kinds with no marked type, then rewind and update only the
                // marked types.
                if (buffersType != null) {

                    if (!buffersType.buffersHaveAnyType(buff)) {
                        continue;
                    }

                    for (C3DBufferObjects.Type type : C3DBufferObjects.Type.values()) {

                        if (!buffersType.buffersHaveType(buff, type)) {
                            continue;
                        }

                        C3DBufferObjects buffer = bufferObjects[buff.ordinal()];
                        buffer.rewind(type);
                        buffer.update(type);
                    }
                } else {

                    // Full path: the whole buffer set is rewound and updated.
                    C3DBufferObjects buffer = bufferObjects[buff.ordinal()];
                    buffer.rewind();
                    buffer.update();

                }
            }

            allObjectsArray = new ArrayList<>(maxNumBufObjs);

            // Fetches every object of this unit's update type from the scene, visible or not.
            getBufferObjects(context, allObjectsArray);

            // push everything
            final HashMap<IC3DBufferObject, BuffersToBufferObjectSpan> oldBufferSpans = bufferSpans;
            bufferSpans = new HashMap<IC3DBufferObject, BuffersToBufferObjectSpan>();
            for (IC3DBufferObject ic3DBufferObject : allObjectsArray) {
                BuffersToBufferObjectSpan bufferSpan = oldBufferSpans.get(ic3DBufferObject);

                if (bufferSpan == null) {
                    bufferSpan = new BuffersToBufferObjectSpan();
                }
                bufferSpans.put(ic3DBufferObject, bufferSpan);

                // APPEND places data after what is already in the buffers and records the result
                // in the span; buffersType limits which types are written, and null means all.
                ic3DBufferObject.fillBuffers(context, this.bufferObjects, bufferSpan, buffersType, materials, FillType.APPEND, null);
            }

            // The capacity hint only grows.
            maxNumBufObjs = Math.max(maxNumBufObjs, allObjectsArray.size());

            // Spans may have moved, so every attached render host rebuilds its visibility buffers
            // for this update type.
            for (IC3DRenderHost renderHost : core.getAttachedRenderHosts()) {
                final C3DContext renderHostContext = renderHost.getC3DContext();
                renderHostContext.getVisibilityBuffers(bufferUpdateType).refreshAll();
            }

            refreshAll = false;
            updated = true;
            updateObjects.clear();

            // The rebuild rewrote the buffers, so the dead-entry counters start over.
            Arrays.fill(eraseCounts, 0);

        } else {
            // Incremental path: each queued object rewrites its data inside its existing spans.
            if (!updateObjects.isEmpty()) {
                
                // incremental update... but shapes may have grown or shrunk...
                final ArrayList<IC3DBufferObject> modifObjects = new ArrayList<>();

                for (IC3DBufferObject ic3DBufferObject : updateObjects) {
                    
                    // An object placed by no full rebuild has no span and is skipped here; the
                    // queue is still cleared below, so it gets no data until a later full rebuild.
                    final BuffersToBufferObjectSpan bufferSpan = getBufferSpan(ic3DBufferObject);
                    if (bufferSpan == null) {
                        continue;
                    }

                    // REPLACE writes in place; a false result means the new data did not fit, and
                    // tmpToErase then holds the old spans to blank.
                    if(!ic3DBufferObject.fillBuffers(context, this.bufferObjects, bufferSpan, null, materials, FillType.REPLACE, tmpToErase)) {
                        // object no longer fits its span: erase the old data
                        for (int i = 0; i < N_BUFFERS; i++) {
                            // An end of 0 means nothing to erase in that buffer; begin and end are
                            // reset after use because tmpToErase is one static object shared by
                            // all objects and units.
                            if(tmpToErase.getEnd(i) != 0) {
                                eraseCounts[i] += tmpToErase.getSpanLength(i);
                                // Overwrites the first type of the old span with 0f and adds its
                                // length to that buffer's erase counter.
                                bufferObjects[i].getBufferObject(0).replace(tmpToErase, i, 0f);
                                tmpToErase.setBegin(i, 0);
                                tmpToErase.setEnd(i, 0);
                            }
                        }
                        
                        // Collected so the visibility buffers can re-place exactly these objects.
                        modifObjects.add(ic3DBufferObject);
                    }
                }
                
                // Only the visibility buffers are told about objects that moved; the others kept
                // their spans.
                for (IC3DRenderHost renderHost : core.getAttachedRenderHosts()) {
                    final C3DContext renderHostContext = renderHost.getC3DContext();
                    renderHostContext.getVisibilityBuffers(bufferUpdateType).updateObjects(modifObjects);
                }

                updated = true;

                // update all modif buffers
                for (C3DBufferObjects buffers : bufferObjects) {
                    // Every buffer set is updated, including those no object touched.
                    buffers.update();
                }
            }
        }
        
        // After any refill the IDs type of the shaded buffers is reset to -1 over the whole count,
        // then each object with a span writes its own entries through updateBufferWithValue.
        if (updated) {
            // reset and refill the IDs of the shaded buffers
            if (allObjectsArray == null) {
                // The incremental path built no object list, so it is fetched here.
                allObjectsArray = new ArrayList<>(maxNumBufObjs);
                getBufferObjects(context, allObjectsArray);
            }
            for (Buffers buff : Buffers.valuesro()) {

                // Only NV3D and TNV3D carry an IDs type.
                if (buff != Buffers.NV3D && buff != Buffers.TNV3D) {
                    continue;
                }
                final int buffCount = buff.ordinal();

                final int oldCount = bufferObjects[buffCount].getCount();

                // An empty buffer has nothing to reset.
                if (oldCount == 0) {
                    continue;
                }
                
                // fast erasing
                bufferObjects[buffCount].fillWith(C3DBufferObjects.Type.IDs, oldCount, -1f);

                for (IC3DBufferObject ic3DBufferObject : allObjectsArray) {

                    final BuffersToBufferObjectSpan bufferSpan = getBufferSpan(ic3DBufferObject);
                    if (bufferSpan == null) {
                        continue;
                    }

                    ic3DBufferObject.updateBufferWithValue(context, this.bufferObjects, bufferSpan, buffCount, C3DBufferObjects.Type.IDs, -1f);
                }

                // Only the IDs type is updated here.
                bufferObjects[buffCount].update(C3DBufferObjects.Type.IDs);
            }

        }

        // TODO risky, how to be sure we can clear !
        updateObjects.clear();
        final boolean visiUpdated;
        {
            final C3DVisibilityBuffers visiBuffers = context.getVisibilityBuffers(bufferUpdateType);
            // Returns whether the visibility buffers changed; the result feeds the early return
            // below.
            visiUpdated = visiBuffers.update(this, context);
            // Only STATIC units report a face count; others report 0.
            faceCount = bufferUpdateType == C3DScene.BufferUpdateType.STATIC ? visiBuffers.getFaceCount() : 0;
        }

        // SELECTION:

        final boolean selectionVisibilityUpdate = lastSelectionVisibility ^ context.isSelectionVisible();
        lastSelectionVisibility = context.isSelectionVisible();
        
        // Nothing that affects the SEL codes changed, so the previous codes stay.
        if (!context.selectionChanged && !visiUpdated && !updated && !selectionVisibilityUpdate) {
            return;
        }

        selFaceCount = 0;

        // compute selection
        final RefList<?> selectedObjectsSet = new C3DBufferObjectIteration(context.getSelectedObjects())
                .toRefList(1);

        // Only the first nSelected entries of the backing array are read.
        final IC3DBufferObject[] selectedObjectsArray = (IC3DBufferObject[]) selectedObjectsSet._getArray();
        final int nSelected = selectedObjectsSet.size();

        // Faces are counted only for selected objects with a nonzero face count whose reference
        // object (the super object for components) is visible.
        if (bufferUpdateType == C3DScene.BufferUpdateType.STATIC) {
            for (int i = 0; i < nSelected; i++) {
                IC3DObject zSelectedObjectsSet = selectedObjectsArray[i];
                final int visNFaces = zSelectedObjectsSet.getFaceCount();
                if (visNFaces != 0 && context.isVisible(getVisibleReferenceObject(zSelectedObjectsSet))) {
                    selFaceCount += visNFaces;
                }
            }
        }

        // Hovered parts to paint in HOVER: edges with the span of their container, and whole
        // objects with their own span.
        final List<Tuple2<C3DBufferGeometry.Edge, BuffersToBufferObjectSpan>> selectedEdges = new ArrayList<>();
        final List<Tuple2<IC3DBufferObject, BuffersToBufferObjectSpan>> selectedVolumes = new ArrayList<>();

        // Every object this unit holds, used to keep other units' objects out of the highlight.
        final HashSet<IC3DBufferObject> buffers = new HashSet<IC3DBufferObject>();
        getBufferObjects(context, buffers);

        // accumulate highlighted volumes & edges
        for (IC3DObject sel : context.getHoverObjects()) {

            // Hover objects that are not buffer objects or not held here are ignored.
            if (!(sel instanceof IC3DBufferObject) || !objectBelongsToBuffer(buffers, sel)) {
                // buffer mustn't highlight unaffiliated objects
                continue;
            }

            // Components are resolved to their container's span.
            final BuffersToBufferObjectSpan bufferSpan = getBufferSpanSingle(sel);
            if (bufferSpan == null) {
                continue;
            }

            final IC3DObject visibleSel = getVisibleReferenceObject(sel);

            if (!context.isVisible(visibleSel)) {
                continue;
            }

            // A hovered face paints all its edges, an edge paints itself, a vertex paints the
            // edges found from it, and any other buffer object is painted whole.
            if (sel instanceof C3DBufferGeometry.Face) {
                final C3DBufferGeometry.Face face = (C3DBufferGeometry.Face) sel;
                for (int i = 0; i < face.getEdgeCount(); i++) {
                    final C3DBufferGeometry.Edge edge = face.getEdge(i);
                    selectedEdges.add(new Tuple2<>(edge, bufferSpan));
                }
            } else if (sel instanceof C3DBufferGeometry.Edge) {

                final C3DBufferGeometry.Edge edge = (C3DBufferGeometry.Edge) sel;
                selectedEdges.add(new Tuple2<>(edge, bufferSpan));

            } else if (sel instanceof C3DBufferGeometry.Vertex) {

                final C3DBufferGeometry.Vertex vertex = (C3DBufferGeometry.Vertex) sel;
                Collection<C3DBufferGeometry.Edge> edges = vertex.getGeometry().findEdgesFromVertex(vertex, false);
                selectedEdges.addAll(edges.stream().map(x -> new Tuple2<>(x, bufferSpan)).collect(Collectors.toList()));

            } else {

                final IC3DBufferObject selBO = (IC3DBufferObject) sel;

                selectedVolumes.add(new Tuple2<>(selBO, bufferSpan));
            }
        }

        // update rgb buffers to incorporate selection (selection overrides
        // highlight)
        for (Buffers buff : Buffers.valuesro()) {
            // Each buffer's SEL type is cleared to 0 (NONE) over its count, then painted in order:
            // associated objects, selected objects, the lead object, hovered edges, hovered
            // volumes.
            final int buffCount = buff.ordinal();

            final int oldCount = bufferObjects[buffCount].getCount();

            // An empty buffer skips the clear, the painting and the update.
            if (oldCount == 0) {
                continue;
            }

            // fast erasing
            bufferObjects[buffCount].fillWithZero(C3DBufferObjects.Type.SEL, oldCount);

            // Associated objects get SELECTION only while the selection is shown, and only those
            // with a span that belong to this unit.
            if (context.isSelectionVisible()) {

                for (Object sel : context.getAssociatedObjects()) {
                    if (sel instanceof IC3DBufferObject) {
                        final BuffersToBufferObjectSpan bufferSpan = getBufferSpanSingle(sel);
                        if (bufferSpan == null) {
                            continue;
                        }
                        if (!objectBelongsToBuffer(buffers, (IC3DObject) sel)) {
                            continue;
                        }

                        ((IC3DBufferObject) sel).updateBufferWithValue(context, this.bufferObjects, bufferSpan, buffCount, C3DBufferObjects.Type.SEL, HighlightColor.SELECTION.getFloat());
                    }
                }
            }

            // push selected Objects
            final boolean highlightOnly = context.getHoverObject() == C3DContext.HOVER_SEL;

            // When the hover object is HOVER_SEL the selected objects are painted in HOVER even
            // with the selection hidden; otherwise they get SELECTION and the lead object
            // SELECTION_LEAD.
            if (context.isSelectionVisible() || highlightOnly) {

                final HighlightColor baseHighLight = highlightOnly ? HighlightColor.HOVER : HighlightColor.SELECTION;
                final HighlightColor baseHighLight0 = highlightOnly ? HighlightColor.HOVER : HighlightColor.SELECTION_LEAD;

                for (int j = 0; j < nSelected; j++) {

                    final BuffersToBufferObjectSpan bufferSpan = getBufferSpanSingle(selectedObjectsArray[j]);
                    if (bufferSpan == null) {
                        continue;
                    }
                    if (!objectBelongsToBuffer(buffers, selectedObjectsArray[j])) {
                        continue;
                    }

                    selectedObjectsArray[j].updateBufferWithValue(context, this.bufferObjects, bufferSpan, buffCount, C3DBufferObjects.Type.SEL, baseHighLight.getFloat());
                }

                // The lead object is painted after the rest of the selection with its own code.
                if (context.getSelectedLeadObject() instanceof IC3DBufferObject) {
                    final BuffersToBufferObjectSpan bufferSpan = getBufferSpanSingle((IC3DBufferObject) context.getSelectedLeadObject());
                    if (bufferSpan != null && objectBelongsToBuffer(buffers, context.getSelectedLeadObject())) {
                        ((IC3DBufferObject) context.getSelectedLeadObject()).updateBufferWithValue(context, this.bufferObjects, bufferSpan, buffCount, C3DBufferObjects.Type.SEL, baseHighLight0.getFloat());
                    }
                }
            }

            // update highlighted edges
            for (Tuple2<C3DBufferGeometry.Edge, BuffersToBufferObjectSpan> selectedEdge : selectedEdges) {
                // Edges only write their edge entries, using the container span taken when they
                // were collected.
                selectedEdge.left.updateBufferWithValueOnlyEdge(context, this.bufferObjects, selectedEdge.right, buffCount, C3DBufferObjects.Type.SEL, HighlightColor.HOVER.getFloat());
            }

            // update highlighted volumes
            for (Tuple2<IC3DBufferObject, BuffersToBufferObjectSpan> selectedobj : selectedVolumes) {
                // Hovered whole objects get HOVER over their full span.
                selectedobj.left.updateBufferWithValue(context, this.bufferObjects, selectedobj.right, buffCount, C3DBufferObjects.Type.SEL, HighlightColor.HOVER.getFloat());
            }

            // update
            this.bufferObjects[buffCount].update(C3DBufferObjects.Type.SEL);
        }

    }

    /**
     * Components are checked through their container.
     */
    private boolean objectBelongsToBuffer(HashSet<IC3DBufferObject> buffers, IC3DObject sel) {
        // Membership is tested against the set of this unit's objects.
        if (sel instanceof C3DBufferGeometry.Component) {
            return buffers.contains(((C3DBufferGeometry.Component) sel).getContainer());
        }

        return buffers.contains(sel);
    }

    /**
     * Callers pass only IC3DBufferObject instances or components; both casts assume that, as do
     * the container casts.
     */
    private BuffersToBufferObjectSpan getBufferSpanSingle(Object sel) {
        if (sel instanceof C3DBufferGeometry.Component) {
            return getBufferSpan((IC3DBufferObject) ((C3DBufferGeometry.Component) sel).getContainer());
        }

        return getBufferSpan((IC3DBufferObject) sel);
    }

    /**
     * Both branches cast the context's render core to C3DScene and append into the given
     * collection.
     */
    private void getBufferObjects(C3DContext context, Collection<IC3DBufferObject> allObjects) {
        if (bufferUpdateType == C3DScene.BufferUpdateType.DYNAMIC) {
            ((C3DScene) context.getRenderCore()).getDynamicBufferObjects(allObjects);
        } else {
            ((C3DScene) context.getRenderCore()).getBufferObjects(bufferUpdateType, allObjects);
        }
    }

    /**
     * Components are tested for visibility through their super object; everything else stands for
     * itself.
     */
    private IC3DObject getVisibleReferenceObject(IC3DObject sel) {
        if (sel instanceof IC3DComponentObject) {
            sel = ((IC3DComponentObject) sel).getSuperObject();
        }
        return sel;
    }

    /**
     * Packs a color into the bits of a float: bits 0 to 5 come from bits, blue's top 5 bits go to
     * bits 8 to 12, green to 13 to 17, red to 18 to 22, and bit 7 (alpha) or bit 6 (no alpha) is
     * set. Bit 23 is always set, so the exponent field is 1 and the float is a normal positive
     * value. Example: red 255, no alpha, bits 0 gives 31 << 18 | 64 | 1 << 23 = 0xFC0040. A null
     * color yields only bit 23 and the low bits.
     */
    public static float packRgbColor(C3DColor rgb, boolean includeAlpha, int bits) {

        int ibits = (bits & 63) | (1 << 23);
        
        if (rgb != null) {
            int ir = rgb.getRed255() >> 3;
            int ig = rgb.getGreen255() >> 3;
            int ib = rgb.getBlue255() >> 3;

            final int pack = 8;
            ibits |= ir << (pack + 5 + 5) | ig << (pack + 5) | ib << (pack) | (includeAlpha ? 128 : 64);

        }

        return Float.intBitsToFloat(ibits);
    }
    
    /**
     * Records the packed value under param only while the static cache exists, which is only
     * during the update run inside initContent.
     */
    public static float packRgbColorWithCache(Object param, C3DColor rgb, boolean includeAlpha) {
        float result = packRgbColor(rgb, includeAlpha, 0);
        
        if (cachedColors != null) {
            // cache only exists during update
            cachedColors.put(param, Float.valueOf(result));
        }
        
        return result;
    }

    /**
     * Returns null outside update or when param was not recorded.
     */
    public static Float getPackedRgbColorWithCache(Object param) {
        if (cachedColors == null) {
            return null;
        }
        Float result = cachedColors.get(param);
        return result;
    }
        

    /**
     * Requests a full rebuild of the buffers on the next update.
     */
    public void refreshBuffers(Collection<IC3DBufferObject> bufferObjects) {
        // Forces a full rebuild on the next update; passing objects narrows it to the buffer types
        // they use, while null with an empty queue rewinds everything.
        refreshAll = true;
        if (bufferObjects != null) {
            updateObjects.addAll(bufferObjects);
        }
    }

    /**
     * Queues objects whose buffer data is rewritten in place on the next update.
     */
    public void updateBuffers(Collection<IC3DBufferObject> bufferObjects) {
        // Handled in place on the next update unless a full rebuild is pending, in which case
        // these objects narrow that rebuild.
        updateObjects.addAll(bufferObjects);
    }

    /**
     * Hiding changes what the visibility buffers contain, so every host rebuilds them.
     */
    public void hideObject(IC3DBufferObject object) {
        hideObjects.add(object);
        refreshVisibilityBuffers();
    }

    public void showObject(IC3DBufferObject object) {
        hideObjects.remove(object);
        refreshVisibilityBuffers();
    }

    /**
     * Walks every attached render host and flags its visibility buffers for this update type for a
     * full refresh.
     */
    private void refreshVisibilityBuffers() {
        for (IC3DRenderHost renderHost : core.getAttachedRenderHosts()) {
            final C3DContext renderHostContext = renderHost.getC3DContext();
            renderHostContext.getVisibilityBuffers(bufferUpdateType).refreshAll();
        }
    }

    public boolean isHidden(IC3DBufferObject object) {
        return hideObjects.contains(object);
    }

    @Override
    public void dispose() {
        // Repeat calls return here; with bufferObjects null, renderContent also draws nothing.
        if (bufferObjects == null) {
            return;
        }
        bufferObjects = null;
        C3DUtilities.dispose(this);
    }

    /**
     * Filled at the start of every renderContent in column-first order and passed to every draw
     * call of that pass; projMatrix is filled the same way.
     */
    double[] modelViewMatrix = new double[16]; // cache current view code...
    double[] projMatrix = new double[16];

    // ////////////////////////////////////////////////////////////////////////
    // IC3DRenderContentUnit

    @Override
    public void renderContent(RenderContent type, GL4 gl, C3DContext context, MatricesStack matrix, IImmutableState newUnitState) {

        // A disposed unit draws nothing.
        if (bufferObjects == null) {
            return;
        }

        // TODO cache this
        matrix.getMv().getMatrixColumnFirst(modelViewMatrix);
        matrix.getProj().getMatrixColumnFirst(projMatrix);

        // The UI mode decides below which passes draw anything.
        final Mode uiMode = context.getRenderer().getUiMode(newUnitState);

        final C3DVisibilityBuffers visiBuffers = context.getVisibilityBuffers(bufferUpdateType);

        switch (type) {
            // Nothing in wireframe mode; otherwise the untextured NV3D triangles, then the
            // textured materials, all of them unless the mode is textured, where only those
            // without alpha are drawn here.
            case OPAQUE: {

                if (uiMode == Mode.M_WIREFRAME) {
                    return;
                }

                renderShaded(gl, context, newUnitState, visiBuffers);

                if (!materials.isEmpty()) {
                    final AlphaFilter filter = uiMode == Mode.M_TEXTURED ? AlphaFilter.ONLY_OPAQUE : AlphaFilter.ALL;
                    if (context.useLight) {
                        renderTexturedGeometry(gl, context, newUnitState, visiBuffers, filter);
                    } else {
                        renderTexturedGeometryNoNormals(gl, context, newUnitState, visiBuffers, filter);
                    }
                }

                break;
            }
            // Lines, blocks and points are drawn in every UI mode, after the wireframe edges.
            case WIREFRAME: {

                renderWireframe(gl, context, newUnitState, visiBuffers);

                renderLines(gl, context, newUnitState, visiBuffers);
                renderDoubleLines(gl, context, newUnitState, visiBuffers);
                renderBlocks(gl, context, newUnitState, visiBuffers);

                renderPoints(gl, context, newUnitState, visiBuffers);

                break;
            }
            // Materials with alpha are drawn only in textured mode and only if any material
            // exists.
            case TRANSPARENT: {

                if (uiMode != Mode.M_TEXTURED || materials.isEmpty()) {
                    return;
                }

                if (context.useLight) {
                    renderTexturedGeometry(gl, context, newUnitState, visiBuffers, AlphaFilter.ONLY_ALPHA);
                } else {
                    renderTexturedGeometryNoNormals(gl, context, newUnitState, visiBuffers, AlphaFilter.ONLY_ALPHA);
                }

                break;
            }
            // Normal and depth attributes are skipped in wireframe mode.
            case ATTRIBUTES: {
                if (uiMode == Mode.M_WIREFRAME) {
                    return;
                }

                renderAttributes(gl, context, newUnitState, visiBuffers);

                break;
            }
        }
    }

    @Override
    public void dispose(GL4 gl) {
        // Repeat calls return here, as bufferHandles is set to null below.
        if (bufferHandles == null) {
            return;
        }

        for (C3DBufferObjectsHandle bufferHandle : bufferHandles) {
            if (bufferHandle != null) {
                bufferHandle.dispose(gl);
            }
        }
        bufferHandles = null;
        
        // Material textures are released here, then the list is emptied.
        for (C3DBufferMaterial material : materials) {
            if (material != null && material.getTextureHandle() != null) {
                material.getTextureHandle().dispose(gl);
            }
        }
        materials.clear();
    }

    @Override
    public int getFaceCount() {
        return faceCount;
    }

    @Override
    public int getSelectedFaceCount() {
        return selFaceCount;
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // -

    private void setupShaders(C3DContext context) {

        // Runs on every initContent and looks programs up by name for the context's render host;
        // the render methods skip a pass whose program is null.
        vsTNV3D = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tnv3d");
        vsTV3D = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3d");

        vsTNV3DAlpha = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tnv3dAlpha");
        vsTV3DAlpha = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3dAlpha");

        vsNV3D = C3DShaderRegistry.getGLSLProgram(context.renderHost, "nv3d");
        vsWIREFRAME = C3DShaderRegistry.getGLSLProgram(context.renderHost, "wireframeSelColor");
        vsPOINTS = C3DShaderRegistry.getGLSLProgram(context.renderHost, "points");
    }

    // ////////////////////////////////////////////////////////////////////////
    // Shaded Rendering

    private void renderShaded(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers) {
        // The buffer count doubles as the vertex count of the draw; with no shader or no data the
        // pass is skipped.
        int pad = bufferObjects[Buffers.NV3D.ordinal()].getCount();

        if (vsNV3D == null || pad == 0) {
            return;
        }

        IImmutableState state = context.getRenderer().setProgram(parentState, vsNV3D);

        final ParameterHelper params = new ParameterHelper();
        // false selects the object color for the NONE slot.
        setShaderColors(context, false, params, state);
        setColorMask(COLOR_MASK_ALL, params);
        params.uniform1i("colorPolicy", context.getColorPolicyAsUniform());

        state = context.getRenderer().setUniforms(state, params);

        drawArrays(gl, context, state, Buffers.NV3D, visiBuffers, GL2ES2.GL_TRIANGLES, pad);
    }

    /**
     * Draws TNV3D once per material; a material's start and count are multiplied by 3, so start 10
     * and count 4 draw vertices 30 to 41.
     */
    private void renderTexturedGeometry(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers, C3DBufferContentUnit.AlphaFilter alphaFilter) {
        final int pad = bufferObjects[Buffers.TNV3D.ordinal()].getCount();

        if (vsTNV3D == null || pad == 0) {
            return;
        }

        // The alpha program is used only for the ONLY_ALPHA pass and only when the parent state
        // has a depthTex uniform.
        final boolean transparency = alphaFilter == AlphaFilter.ONLY_ALPHA && context.getRenderer().hasUniform(parentState, "depthTex");

        IImmutableState state = context.getRenderer().setProgram(parentState, transparency ? vsTNV3DAlpha : vsTNV3D);

        final ParameterHelper params = new ParameterHelper();
        setShaderColors(context, false, params, state);
        setColorMask(COLOR_MASK_ALL, params);
        params.uniform1i("colorPolicy", context.getColorPolicyAsUniform());

        // The visibility handle's state is built first and this unit's handle is layered over it.
        final IImmutableState visiBuffersState = visiBuffers.getBufferHandle(Buffers.TNV3D).getImmutableState(gl, context, state);
        IImmutableState buffersState = getBufferHandle(Buffers.TNV3D).getImmutableState(gl, context, visiBuffersState);

        if (context.getRenderer().getUiMode(state) == Mode.M_TEXTURED) {
            for (C3DBufferMaterial material : materials) {

                // ONLY_ALPHA keeps materials with alpha, ONLY_OPAQUE keeps those without, ALL
                // keeps every one.
                if ((alphaFilter == AlphaFilter.ONLY_ALPHA && !material.hasAlpha()) || (alphaFilter == AlphaFilter.ONLY_OPAQUE && material.hasAlpha())) {
                    continue;
                }

                if (material.getTextureHandle() != null) {

                    // buffersState is reassigned, so a bound texture carries into later
                    // iterations; a material without a texture sets textured to 0 over that state.
                    buffersState = material.getTextureHandle().getImmutableState(gl, context, buffersState, "colorMap", C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
                    params.uniform1i("textured", 1);

                } else {
                    params.uniform1i("textured", 0);
                }

                // params is one object changed each iteration, so its uniforms are applied right
                // before each draw.
                IImmutableState tmp = context.getRenderer().setUniforms(buffersState, params);

                context.getRenderer().drawCallArrays(tmp, modelViewMatrix, projMatrix, GL2ES2.GL_TRIANGLES, material.getStartIndex() * 3, material.getCount() * 3);

            }
        } else {
            // Outside textured mode every material is drawn untextured, whatever the alpha filter.
            params.uniform1i("textured", 0);

            IImmutableState tmp = context.getRenderer().setUniforms(buffersState, params);

            for (C3DBufferMaterial material : materials) {

                context.getRenderer().drawCallArrays(tmp, modelViewMatrix, projMatrix, GL2ES2.GL_TRIANGLES, material.getStartIndex() * 3, material.getCount() * 3);

            }
        }
    }

    /**
     * Same scheme as renderTexturedGeometry, over TV3D with the vertex-only programs.
     */
    private void renderTexturedGeometryNoNormals(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers, C3DBufferContentUnit.AlphaFilter alphaFilter) {
        final int pad = bufferObjects[Buffers.TV3D.ordinal()].getCount();

        if (vsTV3D == null || pad == 0) {
            return;
        }

        final boolean transparency = alphaFilter == AlphaFilter.ONLY_ALPHA && context.getRenderer().hasUniform(parentState, "depthTex");

        IImmutableState state = context.getRenderer().setProgram(parentState, transparency ? vsTV3DAlpha : vsTV3D);

        final ParameterHelper params = new ParameterHelper();
        setShaderColors(context, false, params, state);
        setColorMask(COLOR_MASK_ALL, params);
        params.uniform1i("colorPolicy", context.getColorPolicyAsUniform());

        final IImmutableState visiBuffersState = visiBuffers.getBufferHandle(Buffers.TV3D).getImmutableState(gl, context, state);
        IImmutableState buffersState = getBufferHandle(Buffers.TV3D).getImmutableState(gl, context, visiBuffersState);

        if (context.getRenderer().getUiMode(state) == Mode.M_TEXTURED) {
            for (C3DBufferMaterial material : materials) {

                if ((alphaFilter == AlphaFilter.ONLY_ALPHA && !material.hasAlpha()) || (alphaFilter == AlphaFilter.ONLY_OPAQUE && material.hasAlpha())) {
                    continue;
                }

                if (material.getTextureHandle() != null) {

                    buffersState = material.getTextureHandle().getImmutableState(gl, context, buffersState, "colorMap", C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
                    params.uniform1i("textured", 1);

                } else {
                    // TODO use rendererstate
                    TexGL.bindTex(gl, GL.GL_TEXTURE_2D, 0);
                    // A material without a texture binds texture 0 on GL directly before setting
                    // textured to 0.
                    params.uniform1i("textured", 0);
                }
                IImmutableState tmp = context.getRenderer().setUniforms(buffersState, params);

                context.getRenderer().drawCallArrays(tmp, modelViewMatrix, projMatrix, GL2ES2.GL_TRIANGLES, material.getStartIndex() * 3, material.getCount() * 3);

            }
        } else {
            // Outside textured mode every material is drawn untextured, whatever the alpha filter.
            params.uniform1i("textured", 0);
            buffersState = context.getRenderer().setUniforms(buffersState, params);

            for (C3DBufferMaterial material : materials) {
                context.getRenderer().drawCallArrays(buffersState, modelViewMatrix, projMatrix, GL2ES2.GL_TRIANGLES, material.getStartIndex() * 3, material.getCount() * 3);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Lines Rendering

    private void renderWireframe(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers) {

        // Two passes over the same edges: unhighlighted entries first with depth writes off, then
        // highlighted ones.
        final int pad = bufferObjects[Buffers.WIREFRAME.ordinal()].getCount();

        if (vsWIREFRAME == null || pad == 0) {
            return;
        }

        // Draws with the thick-lines shader at the context line width.
        IImmutableState state = context.setThickLinesShader(gl, parentState, context.lineWidth, true);

        final ParameterHelper params = new ParameterHelper();
        // true selects an outline color for the NONE slot.
        setShaderColors(context, true, params, state);

        setColorMask(COLOR_MASK_UNHIGHLIGHTED, params);

        IImmutableState tmp = context.getRenderer().setUniforms(state, params);
        tmp = context.getRenderer().setDepthMask(tmp, false);
        drawArrays(gl, context, tmp, Buffers.WIREFRAME, visiBuffers, GL2ES2.GL_LINES, pad);

        final ParameterHelper params2 = new ParameterHelper(params);
        setColorMask(COLOR_MASK_HIGHLIGHTED, params2);
        // The second pass starts again from state, so only the first pass has depth writes turned
        // off.
        tmp = context.getRenderer().setUniforms(state, params2);
        drawArrays(gl, context, tmp, Buffers.WIREFRAME, visiBuffers, GL2ES2.GL_LINES, pad);
    }

    /**
     * One pass over all color codes at the context line width.
     */
    private void renderLines(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers) {

        final int pad = bufferObjects[Buffers.LINES.ordinal()].getCount();

        if (vsWIREFRAME == null || pad == 0) {
            return;
        }

        IImmutableState state = context.setThickLinesShader(gl, parentState, context.lineWidth, true);

        final ParameterHelper params = new ParameterHelper();
        setShaderColors(context, true, params, state);

        setColorMask(COLOR_MASK_ALL, params);

        state = context.getRenderer().setUniforms(state, params);

        drawArrays(gl, context, state, Buffers.LINES, visiBuffers, GL2ES2.GL_LINES, pad);

    }

    /**
     * Like renderLines but at twice the line width.
     */
    private void renderDoubleLines(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers) {

        final int pad = bufferObjects[Buffers.DOUBLELINES.ordinal()].getCount();

        if (vsWIREFRAME == null || pad == 0) {
            return;
        }

        IImmutableState state = context.setThickLinesShader(gl, parentState, 2f * context.lineWidth, true);

        final ParameterHelper params = new ParameterHelper();
        setShaderColors(context, true, params, state);

        setColorMask(COLOR_MASK_ALL, params);

        state = context.getRenderer().setUniforms(state, params);

        drawArrays(gl, context, state, Buffers.DOUBLELINES, visiBuffers, GL2ES2.GL_LINES, pad);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Render Points

    private void renderPoints(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers) {
        // Markers draw only highlighted entries (COLOR_MASK_HIGHLIGHTED); nodes draw every entry.
        // Each kind is skipped when its buffer is empty.
        final int marker = bufferObjects[Buffers.MARKERS.ordinal()].getCount();
        final int pad = bufferObjects[Buffers.NODES.ordinal()].getCount();

        if (vsPOINTS == null || (marker == 0 && pad == 0)) {
            return;
        }

        final ParameterHelper params0 = new ParameterHelper();
        params0.uniform1f("lineWidth", context.lineWidth);

        // markers
        if (marker > 0) {
            // Marker size depends on whether the selection counts as special mode.
            IImmutableState state = context.setPointSizeShader(gl, parentState, getMarkerSize(context, isMarkerSpecialMode(context.getSelectedObjects())), true);

            setShaderColors(context, true, params0, state);

            setColorMask(COLOR_MASK_HIGHLIGHTED, params0);

            state = context.getRenderer().setUniforms(state, params0);

            drawArrays(gl, context, state, Buffers.MARKERS, visiBuffers, GL2.GL_POINTS, marker);
        }

        // nodes
        final ParameterHelper params = new ParameterHelper(params0);
        if (pad > 0) {
            // Node size grows with line width: lineWidth 1 gives 7 + 2 = 9.
            IImmutableState state = context.setPointSizeShader(gl, parentState, 7 + 2f * context.lineWidth, true);

            setShaderColors(context, true, params, state);

            setColorMask(COLOR_MASK_ALL, params);

            state = context.getRenderer().setUniforms(state, params);

            drawArrays(gl, context, state, Buffers.NODES, visiBuffers, GL2.GL_POINTS, pad);
        }

    }

    /**
     * Special mode: a single object is selected, or all selected objects are
     * components of the same super object. Markers are then displayed bigger.
     */
    private static boolean isMarkerSpecialMode(Collection<? extends Object> selectedObjects) {
        // A single selected object counts as special; an empty selection also returns true, since
        // the loop below never runs.
        if(selectedObjects.size() == 1) {
            return true;
        }
        
        IC3DMutableObject superObjectCommon = null;
        
        // Any non-component ends the check; components must all share one super object.
        for (Object object : selectedObjects) {
            if(!(object instanceof IC3DComponentObject)) {
                return false;
            }
            
            final IC3DMutableObject superObject = ((IC3DComponentObject) object).getSuperObject();
            
            if (superObjectCommon == null) {
                superObjectCommon = superObject;
            } else {
                if(superObject != superObjectCommon) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * lineWidth 2 gives 4 + 4 = 8, and 12 in special mode.
     */
    public static float getMarkerSize(C3DContext context, boolean specialMode) {
        float markerSize = 4f +  2*context.lineWidth;

        if (specialMode) {
            // enlarge markers in special mode
            markerSize *= 1.5f;
        }

        return markerSize;
    }

    /**
     * Two stippled passes over the block lines, unhighlighted entries first and highlighted ones
     * second, each built from a fresh stipple state.
     */
    private void renderBlocks(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers) {
        final int pad = bufferObjects[Buffers.BLOCKS.ordinal()].getCount();
        if (pad == 0) {
            return;
        }

        // Stipple factor is the line width truncated to int, and the line width is doubled.
        IImmutableState state = context.setLineStippleShader(gl, parentState, (int) context.lineWidth, 0x0F0F, 2f * context.lineWidth, true);

        final ParameterHelper params = new ParameterHelper();
        setShaderColors(context, true, params, state);
        setColorMask(COLOR_MASK_UNHIGHLIGHTED, params);

        state = context.getRenderer().setUniforms(state, params);

        drawArrays(gl, context, state, Buffers.BLOCKS, visiBuffers, GL2ES2.GL_LINES, pad);

        final ParameterHelper params2 = new ParameterHelper(params);

        state = context.setLineStippleShader(gl, parentState, (int) context.lineWidth, 0x0F0F, 2f * context.lineWidth, true);

        setColorMask(COLOR_MASK_HIGHLIGHTED, params2);

        state = context.getRenderer().setUniforms(state, params2);

        drawArrays(gl, context, state, Buffers.BLOCKS, visiBuffers, GL2ES2.GL_LINES, pad);

    }

    /**
     * Layers the visibility handle state under this unit's handle state and draws vertices 0 to
     * count - 1.
     */
    private void drawArrays(GL4 gl, C3DContext context, IImmutableState parentState, Buffers buff, C3DVisibilityBuffers visibilityBuffer, int mode, int count) {
        final IImmutableState visiBuffersState = visibilityBuffer.getBufferHandle(buff).getImmutableState(gl, context, parentState);
        final IImmutableState state = getBufferHandle(buff).getImmutableState(gl, context, visiBuffersState);

        context.getRenderer().drawCallArrays(state, modelViewMatrix, projMatrix, mode, 0, count);
    }


    // ////////////////////////////////////////////////////////////////////////
    // Render material picking - normal, depth

    private void renderAttributes(GL4 gl, C3DContext context, IImmutableState parentState, C3DVisibilityBuffers visiBuffers) {
        // Uses the program already in parentState and only adds uniforms: NV3D is drawn whole,
        // TNV3D once per material.
        IImmutableState params1 = context.getRenderer().setUniforms(parentState, paramsNormalDepth1);

        final int nv3d = bufferObjects[Buffers.NV3D.ordinal()].getCount();
        if (nv3d != 0)
        {
            drawArrays(gl, context, params1, Buffers.NV3D, visiBuffers, GL2ES2.GL_TRIANGLES, nv3d);
        }

        final int tnv3d = bufferObjects[Buffers.TNV3D.ordinal()].getCount();
        if (!materials.isEmpty() && tnv3d != 0) {
            IImmutableState paramsNormalDepth2 = context.getRenderer().setUniforms(parentState, this.paramsNormalDepth2);

            final IImmutableState visiBuffersState = visiBuffers.getBufferHandle(Buffers.TNV3D).getImmutableState(gl, context, paramsNormalDepth2);
            IImmutableState state = getBufferHandle(Buffers.TNV3D).getImmutableState(gl, context, visiBuffersState);

            // In textured mode each material's texture is layered onto state, and it stays bound
            // for later materials without one.
            if (context.getRenderer().getUiMode(parentState) == Mode.M_TEXTURED) {

                for (C3DBufferMaterial material : materials) {

                    if (material.getTextureHandle() != null) {

                        state = material.getTextureHandle().getImmutableState(gl, context, state, "colorMap", C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);

                    }
                    final IImmutableState tmp = state;

                    context.getRenderer().drawCallArrays(tmp, modelViewMatrix, projMatrix, GL2ES2.GL_TRIANGLES, material.getStartIndex() * 3, material.getCount() * 3);

                }
            } else {
                for (C3DBufferMaterial material : materials) {

                    final IImmutableState tmp = state;

                    context.getRenderer().drawCallArrays(tmp, modelViewMatrix, projMatrix, GL2ES2.GL_TRIANGLES, material.getStartIndex() * 3, material.getCount() * 3);

                }
            }
        }
    }
    
    /**
     * Chooses which materials a textured pass draws by their alpha flag.
     */
    enum AlphaFilter {
        ALL, ONLY_ALPHA, ONLY_OPAQUE,
    };

    // ////////////////////////////////////////////////////////////////////////
    // color masks: one bit per highlight color (CUSTOM excluded)

    public static final int COLOR_MASK_ALL = (1 << (HighlightColor.values().length - 1)) - 1;
    /**
     * NONE is bit 0, so UNHIGHLIGHTED is 1, ALL is (1 << 4) - 1 = 15 and HIGHLIGHTED is 15 ^ 1 =
     * 14.
     */
    public static final int COLOR_MASK_UNHIGHLIGHTED = 1 << (HighlightColor.NONE.getInt());
    public static final int COLOR_MASK_HIGHLIGHTED = COLOR_MASK_ALL ^ COLOR_MASK_UNHIGHLIGHTED;

    /**
     * Builds the colors uniform: 4 floats per color at ordinal * 4, 16 floats in all. The NONE
     * slot holds the object color for filled geometry; for outlines it holds the wireframe color
     * in wireframe mode or with wireframe on shaded, otherwise a 50% blend of background and
     * wireframe color.
     */
    public static void setShaderColors(C3DContext context, boolean outline, ParameterHelper params, IImmutableState parentState) {
        final float[] v = new float[4 * (HighlightColor.values().length - 1)];

        if (outline) {

            final Mode uiMode = context.getRenderer().getUiMode(parentState);

            final boolean wafUs = context.hasWireframeOnShaded();

            if (wafUs || uiMode == Mode.M_WIREFRAME) {

                context.wireframeColor.toArray(v, 4 * HighlightColor.NONE.getInt());

            } else {

                // LATER factorise & cacheable
                C3DColor.interpolateLinear(context.backgroundColor, context.wireframeColor, 0.5f).toArray(v, 4 * HighlightColor.NONE.getInt());

            }

        } else {
            context.objectColor.toArray(v, 4 * HighlightColor.NONE.getInt()); // main color
        }

        context.wireframeSel2Color.toArray(v, 4 * HighlightColor.SELECTION_LEAD.getInt());
        context.wireframeSelColor.toArray(v, 4 * HighlightColor.SELECTION.getInt());

        context.highlightColor.toArray(v, 4 * HighlightColor.HOVER.getInt());

        params.uniform4fv("colors", v);
    }

    /**
     * The shader takes a bit set of HighlightColor ordinals built from the COLOR_MASK constants.
     */
    public static void setColorMask(int mask, ParameterHelper params) {
        params.uniform1i("colorMask", mask);
    }

    // ////////////////////////////////////////

    @Override
    public IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack matrix, IImmutableState parentState) {

        // Shaders are looked up before update, and the color cache exists only while update runs.
        setupShaders(context);

        cachedColors = new HashMap<>();
        update(gl, context);
        cachedColors = null;

        // This unit adds no state for its children.
        return null;
    }

    /**
     * Static, so every instance shares it; it is non-null only during an initContent call.
     */
    private static HashMap<Object, Float> cachedColors = null;

    /**
     * Null for objects not placed by the last full rebuild.
     */
    public BuffersToBufferObjectSpan getBufferSpan(IC3DBufferObject object) {
        return bufferSpans.get(object);
    }

    /**
     * Ordinals index every per-kind array, so adding or reordering values changes those arrays'
     * size and meaning.
     */
    public static enum Buffers {
        // vertex location with normals (3+3 = 6f), optionally textured
        NV3D,
        TNV3D,
        TV3D,
        // simple vertex location (3f)
        WIREFRAME,
        MARKERS,
        BLOCKS,
        LINES,
        DOUBLELINES,
        NODES

        ;
        /**
         * Fills the cache on first use and returns the same array every time, so callers must not
         * change it.
         */
        public final static Buffers[] valuesro() {
            if (valuesro == null)
                valuesro = values();
            return valuesro;
        }

        /**
         * update's rewind loop reads this field directly; it is already filled because the
         * initializer of N_BUFFERS calls valuesro() when the outer class is set up.
         */
        private static Buffers[] valuesro = null;
    }

}
