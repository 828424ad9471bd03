/*
 * Keeps, per buffer, a bit set of C3DBufferObjects.Type values in one int, where bit n stands for
 * the type with ordinal n; addAll merges another set into this one by OR, and clear resets every
 * buffer to no types.
 */
package org.welrano.lib3d2.buffers;

import java.util.Arrays;

import org.welrano.lib3d2.units.C3DBufferContentUnit;

public final class BuffersToTypesSet {

    private final int[] buffers = new int[C3DBufferContentUnit.N_BUFFERS];
    
    public boolean buffersHaveAnyType(final C3DBufferContentUnit.Buffers buffer){
        return buffers[buffer.ordinal()]!=0;
    }
    
    public boolean buffersHaveType(final C3DBufferContentUnit.Buffers buffer, final C3DBufferObjects.Type type){
        // Java masks an int shift count to five bits, so only Type ordinals 0 to 31 get distinct
        // bits; ordinal 2 tests mask 4.
        return (buffers[buffer.ordinal()]&(1<<type.ordinal()))!=0;
    }
            
    public void addTypeToBuffers(final C3DBufferContentUnit.Buffers buffer, final C3DBufferObjects.Type type){
        buffers[buffer.ordinal()]|=(1<<type.ordinal());
    }

    public void clear() {
        Arrays.fill(buffers, 0);
    }

    public void addAll(final BuffersToTypesSet otherTypes) {
        for(int i=0; i<C3DBufferContentUnit.N_BUFFERS;i++){
            buffers[i] |= otherTypes.buffers[i];
        }
    }
    
}
