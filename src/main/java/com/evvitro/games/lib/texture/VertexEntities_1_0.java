/*
 * Parses the version 1.0 entity layout and draws its entities. The layout is read in this order:
 * an attribute count; for each attribute, an int, a type and two more ints; an entity count; three
 * ints per entity descriptor; and then raw float vertex data up to the end of the data. Parsing
 * runs from the base constructor and ends by uploading all the vertices into one static
 * VertexArray. Each entity is then drawn as a range of that array.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.glutil.VertexAttribute;
import com.evvitro.games.lib.interop.NSData;

public class VertexEntities_1_0 extends VertexEntitiesProtocol {
    VertexArray vertexArray;
    int entityCount;
    VertexEntityDescriptor_1_0[] entityDescriptors;
    /**
     * All parsing happens inside super, before this constructor body runs.
     */
    public VertexEntities_1_0(NSData entityData, IntRef dpos) {
        super(entityData, dpos);
    }

    @Override
    public void initFromData(NSData entityData, IntRef dpos) {
        int vertexAttributeCount = entityData.getInt(dpos);
        VertexAttribute[] vertexAttributes = new VertexAttribute[vertexAttributeCount];
        for (int i = 0; i < vertexAttributeCount; i++) {
            vertexAttributes[i] = new VertexAttribute(
                    entityData.getInt(dpos),
                    VertexAttribute.GLKVertexAttribType.getFromData(entityData, dpos),
                    entityData.getInt(dpos),
                    entityData.getInt(dpos)
            );
        }
        entityCount = entityData.getInt(dpos);
        entityDescriptors = new VertexEntityDescriptor_1_0[entityCount];
        for (int i = 0; i < entityCount; i++) {
            entityDescriptors[i] = new VertexEntityDescriptor_1_0(
                    entityData.getInt(dpos),
                    entityData.getInt(dpos),
                    entityData.getInt(dpos)
            );
        }

        // The rest of the data is raw float vertex data
        float[] vertexData = new float[(entityData.length() - dpos.value) / 4];
        entityData.getBytes(vertexData, dpos);

        vertexArray = new VertexArray(vertexData, vertexData.length, vertexAttributeCount, vertexAttributes, true);
    }
    public void dealloc() {
    }
    /**
     * entityIndex must be from 0 to entityCount minus 1. The descriptor's type, start and length
     * become glDrawArrays' mode, first vertex and vertex count.
     */
    public void drawEntity(int entityIndex) {
        vertexArray.bindArray();
        GLES20.glDrawArrays(
            entityDescriptors[entityIndex].type,
            entityDescriptors[entityIndex].start,
            entityDescriptors[entityIndex].length
        );
    }
}
