/*
 * Keeps a named set of CPU-side float buffers, one per vertex attribute kind or index list, and
 * uploads each one to an OpenGL buffer object when it is bound or when its render state is
 * requested. Callers fill the buffers through C3DBufferObject's float view. APPEND writes go
 * between begin and end, which record a vector span in BuffersToBufferObjectSpan; REPLACE writes
 * overwrite a span recorded earlier. Each buffer tracks two positions: the byte position, which
 * counts valid data and sets the upload size, and the float position used for writing;
 * setFPosition and setBPosition copy one into the other. update flags a buffer so that the next
 * bind re-sends its data with glBufferData.
 */
package org.welrano.lib3d2.buffers;

import static javax.media.opengl.GL.GL_ARRAY_BUFFER;
import static javax.media.opengl.GL.GL_ARRAY_BUFFER_BINDING;
import static javax.media.opengl.GL.GL_BUFFER_SIZE;
import static javax.media.opengl.GL.GL_ELEMENT_ARRAY_BUFFER;
import static javax.media.opengl.GL.GL_ELEMENT_ARRAY_BUFFER_BINDING;
import static javax.media.opengl.GL.GL_FLOAT;
import static javax.media.opengl.GL.GL_STATIC_DRAW;
import static javax.media.opengl.GL.GL_UNSIGNED_BYTE;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.VertexAttr;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL4;

import org.welrano.io.IOUtilities;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.IC3DGLNamedObject;
import org.welrano.lib3d2.buffers.IC3DBufferObject.FillType;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.state.C3DGLBufferInfo;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.rcp.ErrorDialog;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;

/**
 * Groups the buffers and maps each Type to its slot; the GL names for all of them are generated
 * and deleted together.
 */
public final class C3DBufferObjects extends C3DGLNamedObject {

    // static varaibles
    private static final int INITIAL_SIZE = 32 * 1024, MAX_GROW = 1024 * 1024;

    static {
        // cleanup temp files
        IOUtilities.deleteTempFiles("ceswap", ".swp");
    }

    // instance variables
    private C3DBufferObject[] bufferObjects;
    private String name;
    /**
     * Indexed by Type ordinal, so every Type has an entry; each entry holds that type's slot in
     * bufferObjects, or -1 when no buffer of that type is present.
     */
    private int[] typeMap = new int[Type.valuesro().length];

    // creators
    public C3DBufferObjects(String name, C3DBufferObject... bufferObjects) {
        super(bufferObjects);
        this.name = name;
        this.bufferObjects = bufferObjects;
        // Slots start at -1 so the per-type methods can skip absent types; if two buffers share a
        // type, the later index wins.
        Arrays.fill(typeMap, -1);
        for (int i = 0; i < bufferObjects.length; i++)
            typeMap[bufferObjects[i].type.ordinal()] = i;
    }

    public C3DBufferObjectsHandle newHandle() {
        return new C3DBufferObjectsHandle();
    }

    public final class C3DBufferObjectsHandle extends C3DGLNamedObject.C3DGLHandle {

        // creators
        public C3DBufferObjectsHandle() {
        }

        /**
         * Delegates to the outer object with handle index 0.
         */
        public IImmutableState getImmutableState(GL4 gl, C3DContext context, IImmutableState state) {
            return C3DBufferObjects.this.getImmutableStateHandle(gl, context, state, 0);
        }

    }
    // instance/'static' methods

    public C3DBufferObject getBufferObject(Type type) {
        // A type with no buffer maps to -1, so this throws ArrayIndexOutOfBoundsException rather
        // than returning null; the per-type methods below check for -1 instead.
        return getBufferObject(typeMap[type.ordinal()]);
    }

    public C3DBufferObject getBufferObject(int index) {
        return bufferObjects[index];
    }

    public void clear(int size) {
        for (C3DBufferObject b : bufferObjects)
            b.clear(size);
    }

    public void growElements(int size) {
        for (C3DBufferObject b : bufferObjects)
            b.growElements(size);
    }

    /**
     * Resets only the byte positions, so the vector count becomes 0; float write positions are
     * left as they were.
     */
    public void rewind() {
        for (C3DBufferObject b : bufferObjects)
            b.buffer.rewind();
    }

    /**
     * Moves each float write position to the given vector, then copies it to the byte position so
     * both agree. For example, position 4 with three floats per vector gives float position 12 and
     * byte position 48.
     */
    public void setPosition(int position) {
        for (C3DBufferObject b : bufferObjects) {
            b.setFPosition(position);
            b.setBPosition();
        }
    }

    public void update() {
        for (C3DBufferObject b : bufferObjects)
            b.update();
    }

    /**
     * These per-type variants look up the slot and do nothing for a type that has no buffer.
     */
    public void clear(Type type, int size) {
        final int index = typeMap[type.ordinal()];
        if (index != -1)
            bufferObjects[index].clear(size);
    }

    public void fillWith(Type type, int size, float v) {
        final int index = typeMap[type.ordinal()];
        if (index != -1)
            bufferObjects[index].fillWith(size, v);
    }

    public void fillWithZero(Type type, int size) {
        final int index = typeMap[type.ordinal()];
        if (index != -1)
            bufferObjects[index].fillWithZero(size);
    }

    public void rewind(Type type) {
        final int index = typeMap[type.ordinal()];
        if (index != -1)
            bufferObjects[index].buffer.rewind();
    }

    public void update(Type type) {
        final int index = typeMap[type.ordinal()];
        if (index != -1)
            bufferObjects[index].update();
    }

    /**
     * The count is taken from the first buffer, so all buffers are expected to hold the same
     * number of vectors (see areBuffersSameSize); an empty set throws here.
     */
    public int getCount() {
        return bufferObjects[0].getPosition();
    }

    @Override
    public String toString() {
        return name + '(' + getCount() + "):" + TextUtilities.toString(bufferObjects);
    }

    public String getMemoryTrackerName() {
        return name + '(' + getCount() + ")";
    }

    @Override
    protected int[] directBindHandle(GL4 gl, C3DContext context) {
        return null;
    }

    @Override
    protected IImmutableState getImmutableStateHandle(GL4 gl, C3DContext context, IImmutableState state, int handle) {
        return super.getImmutableStateHandle(gl, context, state, handle);
    }

    @Override
    protected void directUnbindHandle(GL4 gl, C3DContext context, int[] handles) {
    }

    @Override
    protected void genGLNames(GL4 gl, int[] handle) {
        // One GL name is generated per object held by the superclass, and the names are recorded
        // in C3DGLBufferInfo; deleteGLNames removes the records before deleting the names.
        gl.glGenBuffers(objects.length, handle, 0);
        C3DGLBufferInfo.addBufferNames(objects.length, handle);
    }

    @Override
    protected void deleteGLNames(GL4 gl, int[] handles) {
        C3DGLBufferInfo.removeBufferNames(objects.length, handles);
        gl.glDeleteBuffers(objects.length, handles, 0);
    }

    /**
     * APPEND records the current vector count as the span start and moves every float write
     * position to the end of the valid data. REPLACE moves every float write position to the start
     * of the span recorded earlier, so new writes overwrite it. Other fill types change nothing.
     */
    public void begin(BuffersToBufferObjectSpan spans, int id, FillType fillType) {
        if (fillType == FillType.APPEND) {
            spans.setBegin(id, getCount());
            for (C3DBufferObject b : bufferObjects)
                b.setFPosition();
        } else if (fillType == FillType.REPLACE) {
            for (C3DBufferObject b : bufferObjects)
                b.setFPosition(spans.getBegin(id));
        }
    }

    /**
     * For APPEND, the float positions reached by the writes become the new byte positions, and the
     * span end is the resulting count from the first buffer. REPLACE leaves byte positions
     * untouched, so the count does not change.
     */
    public void end(BuffersToBufferObjectSpan spans, int id, FillType fillType) {
        if (fillType == FillType.APPEND) {
            for (C3DBufferObject b : bufferObjects)
                b.setBPosition();
            spans.setEnd(id, getCount());
        }
    }

    public boolean areBuffersSameSize() {
        // -Integer.MAX_VALUE marks that no buffer has been seen yet; an empty set or a single
        // buffer yields true.
        int last = -Integer.MAX_VALUE;
        for (C3DBufferObject b : bufferObjects) {
            int size = (b.buffer.position() / (b.elementCount * b.elementSize));
            if (last != -Integer.MAX_VALUE && size != last)
                return false;
            last = size;
        }
        return true;
    }

    // inner types
    public static enum Type {
        VERTEX,
        NORMAL,
        COLOR,
        TEXTURE,
        SEL,     // per vertex selection flag
        VIS,    // per vertex visibility flag
        IDs, // per vertex rendering IDs
        /**
         * Interleaved layouts whose per-vertex attributes share one buffer; setPointers gives
         * their strides and offsets.
         */
        TEXTURE2F_NORMAL3F_VERTEX3F(GL_ARRAY_BUFFER),
        TEXTURE2F_VERTEX3F(GL_ARRAY_BUFFER),
        NORMAL3F_VERTEX3F(GL_ARRAY_BUFFER),
        /**
         * Index data goes to the element array target; every other type defaults to the array
         * buffer target.
         */
        INDICIES(GL_ELEMENT_ARRAY_BUFFER);
        int target;
        private static Type[] cachedValues;

        // creator
        Type() {
            this(GL_ARRAY_BUFFER);
        }

        Type(int target) {
            this.target = target;
        }

        /**
         * Caches values() once so repeated calls avoid a new array; the returned array is shared
         * and must not be modified.
         */
        public static final Type[] valuesro() {
            if (cachedValues == null) {
                cachedValues = values();
            }
            return cachedValues;
        }
    }

    /**
     * Pairs a GL component type with its size in bytes; the buffer constructors only use FLOAT.
     */
    public static enum EType {
        FLOAT(GL_FLOAT, 4),
        UNSIGNED_BYTE(GL_UNSIGNED_BYTE, 1);
        private int glType, size;

        // creators
        EType(int glType, int size) {
            this.glType = glType;
            this.size = size;
        }

        // instance methods
        int getGLType() {
            return glType;
        }

        int getSize() {
            return size;
        }
    }

    public static final class C3DBufferObject implements IC3DGLNamedObject {

        // static variables
        private static byte[] clearBuffer = ClassUtilities.EMPTY_byteA;
        /**
         * Scratch arrays shared by all instances, grown on demand by fillWithZero and fillWith and
         * never shrunk.
         */
        private static float[] clearBufferWithValue = ClassUtilities.EMPTY_floatA;
        // instance variables
        private ByteBuffer buffer;
        /**
         * Float view over buffer, used for all writes. Its position counts floats and is
         * independent of buffer's byte position, and it is replaced whenever buffer is
         * reallocated.
         */
        private FloatBuffer floatBuffer = null;
        private final Type type;
        private final int elementCount, elementType, elementSize;
        private final int[] tmpi1 = new int[1];
        /**
         * True when the CPU data must be re-sent to GL on the next init, even if the GL buffer
         * already has storage; it starts true so the first upload happens.
         */
        private boolean update = true;

        // creator

        public C3DBufferObject(Type type, int elementCount) {
            this(null, type, elementCount);
        }

        public C3DBufferObject(ByteBuffer buffer, Type type, int elementCount) {
            // Without a supplied buffer, room is made for INITIAL_SIZE vectors of four-byte
            // floats, for example 32768 x 3 x 4 = 393216 bytes for three-component vectors.
            this.buffer = buffer == null ? C3DUtilities.newByteBuffer(INITIAL_SIZE * elementCount * EType.FLOAT.getSize()) : buffer;
            this.floatBuffer = this.buffer.asFloatBuffer();
            this.type = type;
            this.elementCount = elementCount;
            this.elementType = EType.FLOAT.getGLType();
            this.elementSize = EType.FLOAT.getSize();
            this.buffer.rewind();
        }

        // instance methods
        public int getPosition() {
            // Number of whole vectors written, taken from the byte position; for example, byte
            // position 120 with three floats per vector gives 10.
            return (buffer.position() / (elementCount * elementSize));
        }

        /**
         * Writes through the float view only; the byte position, and so getPosition and the upload
         * size, change only after setBPosition or end.
         */
        public C3DBufferObject putFloat(float f) {
            floatBuffer.put(f);
            return this;
        }

        public C3DBufferObject putFloats(float[] f) {
            floatBuffer.put(f);
            return this;
        }

        public C3DBufferObject putFloats(float[] f, int s, int l) {
            floatBuffer.put(f, s, l);
            return this;
        }

        /**
         * After growing, the float position is placed elementsCount vectors past the current byte
         * position, which leaves those vectors for later writes by index.
         */
        public void growElementsAndSeek(int elementsCount) {
            growElements(elementsCount);
            floatBuffer.position((buffer.position() / 4) + elementsCount * elementCount);
        }

        public C3DBufferObject growElements(int elements) {
            // Extra bytes needed; for example, 100 vectors of three floats need 100 x 4 x 3 = 1200
            // bytes.
            int requestedExtraSize = ((elements * elementSize) * elementCount);
            int cp = buffer.position();
            int cc = buffer.capacity();
            if (cp + requestedExtraSize >= cc) {
                // Growth adds the current capacity, capped at MAX_GROW vectors, or the request if
                // that is larger. For example, a 393216-byte buffer with three floats per vector
                // grows by min(12582912, 393216) = 393216 to 786432 bytes.
                int extraSize = Math.max(Math.min(MAX_GROW * elementCount * elementSize, cc), requestedExtraSize);
                int ccl = cc + extraSize;
                try {
                    ByteBuffer newBuffer = C3DUtilities.newByteBuffer(ccl);
                    // The float view of the new buffer starts at float position 0, so callers
                    // resync it with setFPosition after growing.
                    floatBuffer = newBuffer.asFloatBuffer();
                    // Copies the old buffer from its start, then restores the saved byte position
                    // so the valid vector count is unchanged.
                    buffer.rewind();
                    newBuffer.put(buffer);
                    buffer = newBuffer;
                } catch (Throwable err) {
                    // On allocation failure the user is shown an out-of-memory message, and the
                    // error is rethrown wrapped in a RuntimeException.
                    ErrorDialog.showErrorDialog(I18N.OUT_OF_MEMORY_t_getClass_getName_t_getMessage_TRY_TO_WORK_WITH_A_SMALLER_SCENE.value(err.getClass().getName(), err.getMessage()));
                    throw new RuntimeException(err);
                }
                buffer.position(cp);
            }
            return this;
        }

        /**
         * replace all vectors from spans[id][0] to spans[id][1], by v
         */
        public void replace(BuffersToBufferObjectSpan spans, int id, float v) {
            // Positions are in floats: a span from vector 2 to 5 with three floats per vector
            // writes v to float positions 6 through 14. Only the float position moves.
            int ps = spans.getBegin(id) * elementCount, pe = spans.getEnd(id) * elementCount;
            floatBuffer.position(ps);
            for (; ps++ < pe; )
                floatBuffer.put(v);
        }

        /**
         * replace all vectors from p[0] to p[1], by v
         */
        public void replace(int p0, int p1, float v) {
            int ps = p0 * elementCount, pe = p1 * elementCount;
            floatBuffer.position(ps);
            for (; ps++ < pe; )
                floatBuffer.put(v);
        }

        /**
         * replace the values starting at vector n by v[sv] to v[ev - 1]
         */
        public void replace(int n, float[] v, int sv, int ev) {
            // Writes ev - sv floats starting at float position n x elementCount.
            floatBuffer.position(n * elementCount);
            floatBuffer.put(v, sv, ev - sv);
        }

        /**
         * replace all vectors from p[0] to p[1], by v
         */
        public void replace(int p0, int p1, float[] v) {
            // v holds one whole vector, which is copied once for each vector in the range.
            assert elementCount == v.length;
            int ps = p0 * elementCount, pe = p1 * elementCount;
            floatBuffer.position(ps);
            for (; ps < pe; ps += elementCount)
                floatBuffer.put(v, 0, v.length);
        }

        /**
         * replace all vectors from spans[id][0] to spans[id][1], by v
         */
        public void replace(BuffersToBufferObjectSpan spans, int id, float[] v) {
            assert elementCount == v.length;
            int ps = spans.getBegin(id) * elementCount, pe = spans.getEnd(id) * elementCount;
            floatBuffer.position(ps);
            for (; ps < pe; ps += elementCount)
                floatBuffer.put(v, 0, v.length);
        }

        /**
         * clear from position 0
         * to position size(x element count)
         * not growing
         */
        public void clear(int size) {
            // Only resets the byte position to 0, without zeroing the data; the buffer is
            // reallocated when it is smaller than the larger of size and INITIAL_SIZE vectors. The
            // float position is not reset when the buffer is kept.
            int len = Math.max(size, INITIAL_SIZE) * elementCount * elementSize;
            if (buffer.capacity() < len) {
                buffer = C3DUtilities.newByteBuffer(len);
                floatBuffer = buffer.asFloatBuffer();
            } else {
                buffer.rewind();
            }
        }

        /**
         * fill from position 0
         * to position size(x element count)
         * with v
         */
        public void fillWith(int size, float v) {
            // Fills at least INITIAL_SIZE vectors. For example, size 10 with three floats per
            // vector writes 98304 floats (393216 bytes), then sets the byte position to 120 and
            // the float position to 30, so only 10 vectors count as data.
            int count = Math.max(size, INITIAL_SIZE) * elementCount;
            int len = count * elementSize;
            if (buffer.capacity() < len) {
                buffer = C3DUtilities.newByteBuffer(len);
                floatBuffer = buffer.asFloatBuffer();
            } else {
                floatBuffer.rewind();
            }
            if (clearBufferWithValue.length < count)
                clearBufferWithValue = new float[count];
            // The whole scratch array is filled, which can be more than count when an earlier,
            // larger call grew it.
            Arrays.fill(clearBufferWithValue, v);
            floatBuffer.put(clearBufferWithValue, 0, count);
            buffer.position(size * elementCount * elementSize);
            setFPosition();
        }

        /**
         * fill from position 0
         * to position size(x element count)
         * with zeros
         */
        public void fillWithZero(int size) {
            // A newly allocated buffer is not written here; an existing one gets len zero bytes
            // from the shared scratch array. The byte position then marks size vectors as data,
            // while the float position is left where it was.
            int len = Math.max(size, INITIAL_SIZE) * elementCount * elementSize;
            if (buffer.capacity() < len) {
                buffer = C3DUtilities.newByteBuffer(len);
                floatBuffer = buffer.asFloatBuffer();
            } else {
                buffer.rewind();
                if (clearBuffer.length < len)
                    clearBuffer = new byte[len];
                buffer.put(clearBuffer, 0, len);
            }
            buffer.position(size * elementCount * elementSize);
        }

        /**
         * Each entry is {handle, components, GL type, stride in bytes, offset in bytes}. Separate
         * buffers use stride 0 and offset 0, and the index buffer records only its handle.
         */
        void setPointers(Map<VertexAttr, int[]> attribsMap, int handle) {
            switch (type) {
                case VERTEX:
                    attribsMap.put(VertexAttr.POSITION, new int[]{handle, elementCount, elementType, 0, 0});
                    break;
                case NORMAL:
                    attribsMap.put(VertexAttr.NORMAL, new int[]{handle, elementCount, elementType, 0, 0});
                    break;
                case COLOR:
                    attribsMap.put(VertexAttr.COLOR, new int[]{handle, elementCount, elementType, 0, 0});
                    break;
                case TEXTURE:
                    attribsMap.put(VertexAttr.TEXTURE, new int[]{handle, elementCount, elementType, 0, 0});
                    break;
                case SEL:
                    attribsMap.put(VertexAttr.SEL, new int[]{handle, elementCount, elementType, 0, 0});
                    break;
                case VIS:
                    attribsMap.put(VertexAttr.VIS, new int[]{handle, elementCount, elementType, 0, 0});
                    break;
                case IDs:
                    attribsMap.put(VertexAttr.IDs, new int[]{handle, elementCount, elementType, 0, 0});
                    break;
                case TEXTURE2F_NORMAL3F_VERTEX3F:
                    // Eight floats per vertex (32 bytes): two texture floats at offset 0, three
                    // normal floats at byte 8 and three position floats at byte 20.
                    attribsMap.put(VertexAttr.TEXTURE, new int[]{handle, 2, elementType, 4 * 8, 0});
                    attribsMap.put(VertexAttr.NORMAL, new int[]{handle, 3, elementType, 4 * 8, 4 * 2});
                    attribsMap.put(VertexAttr.POSITION, new int[]{handle, 3, elementType, 4 * 8, 4 * 5});
                    break;
                case TEXTURE2F_VERTEX3F:
                    // Five floats per vertex (20 bytes): texture at byte 0, position at byte 8.
                    attribsMap.put(VertexAttr.TEXTURE, new int[]{handle, 2, elementType, 4 * 5, 0});
                    attribsMap.put(VertexAttr.POSITION, new int[]{handle, 3, elementType, 4 * 5, 4 * 2});
                    break;
                case NORMAL3F_VERTEX3F:
                    // Six floats per vertex (24 bytes): normal at byte 0, position at byte 12.
                    attribsMap.put(VertexAttr.NORMAL, new int[]{handle, 3, elementType, 4 * 6, 0});
                    attribsMap.put(VertexAttr.POSITION, new int[]{handle, 3, elementType, 4 * 6, 4 * 3});
                    break;
                case INDICIES:
                    attribsMap.put(VertexAttr.INDICES, new int[]{handle});
                    break;
            }
        }

        /**
         * Marks the data dirty so the next bind or state request re-uploads it.
         */
        public void update() {
            update = true;
        }

        @Override
        public int directBind(GL4 gl, C3DContext context, int handle) {
            // Binds first because init queries and fills whichever buffer is bound to the target;
            // an empty buffer is bound without an upload.
            gl.glBindBuffer(type.target, handle);
            if (shouldInit())
                init(gl, context, handle);
            return handle;
        }

        private void init(GL4 gl, C3DContext context, int handle) {
            // The byte position is the upload size; it is read before the rewind and restored
            // afterwards so the vector count survives.
            int size = buffer.position();
            // init VBO buffer, allocate GL VBO object
            gl.glGetBufferParameteriv(type.target, GL_BUFFER_SIZE, tmpi1, 0);
            // Uploads when the GL buffer has no storage yet or the data was marked dirty;
            // otherwise the existing GL contents are kept.
            if (tmpi1[0] == 0 || update) {
                // Rewinding first makes the data go from the start of the buffer.
                buffer.rewind();
                if (C3DRenderCore.GPU_MEMORY_CHECK)
                    System.out.println("Allocating VBO " + type.name() + " (ctx:" + context.hashCode() + ", name:" + handle + "): " + ((long) size < 0 ? "Unknown" : ((long) size / (1024 * 1024)) + "MB"));
                gl.glBufferData(type.target, size, buffer, GL_STATIC_DRAW);
                buffer.position(size);
                update = false;
            }
        }
        
        /**
         * True only when the byte position is non-zero, so empty buffers are never uploaded.
         */
        private boolean shouldInit() {
            if (buffer.position() != 0)
                return true;
            return false;
        }

        /**
         * Maps a buffer target to the glGet query for its current binding; other targets give -1.
         */
        public static int getGLBinding(int target) {
            switch (target) {
                case GL_ARRAY_BUFFER:
                    return GL_ARRAY_BUFFER_BINDING;
                case GL_ELEMENT_ARRAY_BUFFER:
                    return GL_ELEMENT_ARRAY_BUFFER_BINDING;
            }
            return -1;
        }

        @Override
        public IImmutableState getImmutableState(GL4 gl, C3DContext context, IImmutableState parentState, int handle, int handleIndex) {
            // The previous binding of the target is saved and restored around the upload, so
            // preparing this state does not change which buffer the caller has bound.
            if (shouldInit()) {
                int[] old = new int[1];
                gl.glGetIntegerv(getGLBinding(type.target), old, 0);
                {
                    gl.glBindBuffer(type.target, handle);
                    init(gl, context, handle);
                }
                gl.glBindBuffer(type.target, old[0]);
            }
            Map<VertexAttr, int[]> vertexAttribs = new HashMap<>();
            setPointers(vertexAttribs, handle);
            // The renderer turns the attribute descriptions into a state derived from parentState.
            return context.getRenderer().setVertexAttribPointers(parentState, vertexAttribs);
        }

        @Override
        public void directUnbind(GL4 gl, C3DContext context, int handle) {
            gl.glBindBuffer(type.target, 0);
        }

        /**
         * The position is in vectors and is converted to floats.
         */
        public void setFPosition(int position) {
            floatBuffer.position(position * elementCount);
        }

        /**
         * The byte position divided by four gives the float position, for example 120 bytes to
         * float 30.
         */
        public void setFPosition() {
            floatBuffer.position(buffer.position() / 4);
        }

        /**
         * Inverse of setFPosition(): float 30 becomes byte 120. This step is what makes written
         * floats count as data.
         */
        public void setBPosition() {
            buffer.position(floatBuffer.position() * 4);
        }

        @Override
        public String toString() {
            // Prints the type, floats per vector and float size, then the byte position with its
            // vector count and the capacity with its vector count.
            return type.name() + '(' + elementCount + (",") + elementSize + (",") + buffer.position() + '(' + (buffer.position() / (elementSize * elementCount)) + ')' + "/" + buffer.capacity() + '(' + (buffer.capacity() / (elementSize * elementCount)) + ')' + ')';
        }

        @Override
        public long getMemorySize() {
            // Reports the CPU-side capacity in bytes, not the amount of valid data.
            return buffer.capacity();
        }

    }

}
