/*
 * Holds one entity's draw range: a primitive mode, a starting vertex and a vertex count.
 */
package com.evvitro.games.lib.texture;

public class VertexEntityDescriptor_1_0 {
    public int type;
    public int start;
    public int length;
    public VertexEntityDescriptor_1_0(int type, int start, int length) {
        this.type = type;
        this.start = start;
        this.length = length;
    }
}
