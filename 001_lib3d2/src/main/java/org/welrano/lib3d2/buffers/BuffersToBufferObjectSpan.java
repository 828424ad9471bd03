/*
 * Keeps a begin and an end position per buffer index in one int array: begins take the first
 * N_BUFFERS slots and ends the next N_BUFFERS, so index i's end sits at i + N_BUFFERS.
 */
package org.welrano.lib3d2.buffers;

import org.welrano.lib3d2.units.C3DBufferContentUnit;

public final class BuffersToBufferObjectSpan {

    private final int[] beginEnds =new int[2*C3DBufferContentUnit.N_BUFFERS];
    
    public int getBegin(int i){
        return beginEnds[i];
    }
    
    public int getEnd(int i){
        return beginEnds[i+C3DBufferContentUnit.N_BUFFERS];
    }
    
    public void setBegin(int i, int v){
        beginEnds[i] = v;
    }
    
    public void setEnd(int i, int v){
        beginEnds[i+C3DBufferContentUnit.N_BUFFERS] = v;
    }

    public boolean isSpanEmpty(int i) {
        // A span counts as empty when begin plus end is zero, as in the fresh state where both are
        // 0.
        return getBegin(i)+getEnd(i)==0;
    }

    public int getSpanLength(int i) {
        return getEnd(i)-getBegin(i);
    }
    
}
