/*
 * Describes one image frame of a texture: its texture image, its range in the texture's shared
 * vertex array, a placement rect and a texture-coordinate rect, and an optional shape and size
 * metrics. A FrameGroup reads frames from binary data. The pair of rects lets the frame map
 * between positions and texture coordinates. The frame can draw its vertex range directly with GL,
 * or copy it, transformed and coloured, into a caller's batch buffer.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKVector3;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.PointeredFloatArray;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class Frame {

    FrameGroup frameGroup;
    Texture texture;
    PointeredFloatArray vertexData;

    /**
     * Both count vertices; each vertex takes four floats in the texture's vertex data, so float
     * positions are these values times 4.
     */
    public int vertexOffset;
    public int vertexLength;
    public TextureImage textureImage;
    public Shape shape;
    public FloatRect rect;
    public FloatRect textureRect;

    public float radius;
    public float realRadius;
    public float area;
    public float realArea;

    /**
     * The data must follow this exact order. The four trailing floats are present only when the
     * matching flag on the texture is set, so the flags decide how far pos advances.
     */
    public Frame initFromData(NSData data, IntRef pos, FrameGroup aFrameGroup) {
        this.frameGroup = aFrameGroup;
        this.texture = frameGroup.texture;
        this.textureImage = texture.textureImages.objectAtIndexFromData(data, pos);
        this.vertexOffset = data.getInt(pos);
        this.vertexLength = data.getInt(pos);
        this.rect = Util.FloatRectMake(data, pos);
        this.textureRect = Util.FloatRectMake(data, pos);
        boolean hasShape = data.getBoolean(pos);
        if (hasShape) {
            this.shape = new Shape(data, pos);
        }
        if (texture.frameRadiuses) {
            this.radius = data.getFloat(pos);
        }
        if (texture.frameRealRadiuses) {
            this.realRadius = data.getFloat(pos);
        }
        if (texture.frameAreas) {
            this.area = data.getFloat(pos);
        }
        if (texture.frameRealAreas) {
            this.realArea = data.getFloat(pos);
        }
        return this;
    }

    public int getVertexDataSize() {
        // Four floats per vertex at four bytes each; for example, 4 vertices give 64.
        return vertexLength * 4 * 4;
    }

    /**
     * Copies vertexDataSize / 4 floats, one per step, from the frame's slice of the texture data
     * into tmpVertexData starting at its position 0.
     */
    public void getVertexData(PointeredFloatArray tmpVertexData, int vertexDataSize) {
        PointeredFloatArray frameVertexData = new PointeredFloatArray(texture.vertexArray.vertexData, vertexOffset * 4);
        PointeredFloatArray newVertexData = tmpVertexData.clone(0);
        for (int i = vertexDataSize / 4; i > 0; i--) {
            newVertexData.setValue(frameVertexData.getValue());
            newVertexData.shiftPointer(1.0f);
            frameVertexData.shiftPointer(1.0f);
        }
    }

    /**
     * Takes the fraction of the way across rect and applies it to textureRect. For example, with
     * rect x 0, width 100 and texture x 0.5, width 0.25, position x 40 maps to 0.5 + 0.4 * 0.25 =
     * 0.6.
     */
    public FloatPoint texCoordOfPosition(FloatPoint position) {
        return Util.FloatPointMakeNew(textureRect.origin.x + ((position.x - rect.origin.x) / rect.size.width) * textureRect.size.width,
                textureRect.origin.y + ((position.y - rect.origin.y) / rect.size.height) * textureRect.size.height);
    }

    /**
     * Same mapping, but the result is written into aCoord instead of a new point.
     */
    public FloatPoint texCoordOfPosition(FloatPoint aCoord, FloatPoint position) {
        return Util.FloatPointMake(aCoord,
                textureRect.origin.x + ((position.x - rect.origin.x) / rect.size.width) * textureRect.size.width,
                textureRect.origin.y + ((position.y - rect.origin.y) / rect.size.height) * textureRect.size.height);
    }

    /**
     * Inverse of texCoordOfPosition: a texture coordinate is mapped back into rect.
     */
    public FloatPoint positionOfTexCoord(FloatPoint texCoord) {
        return Util.FloatPointMakeNew(rect.origin.x + ((texCoord.x - textureRect.origin.x) / textureRect.size.width) * rect.size.width,
                rect.origin.y + ((texCoord.y - textureRect.origin.y) / textureRect.size.height) * rect.size.height);
    }

    public boolean isVisibleInRect(FloatRect aRect, FloatPoint position) {
        return Util.FloatRectContainsRect(aRect, Util.FloatRectOffset(this.rect, position.x, position.y));
    }

    public void bindTextureWithRectIntoUniform(int uniform, float scale) {
        textureImage.bind();
        // A scale of 1 binds an unchanged copy; any other scale resizes textureRect about its
        // centre.
        FloatRect oFrameRect = (scale == 1) ? textureRect.copy() : Util.FloatRectCenterScale(textureRect, scale);
        GLUtil.sharedUtil().bindFloatRect(oFrameRect, uniform);
    }

    /**
     * The bound rect is relative to baseFrame: origins are subtracted and sizes become ratios. For
     * example, a width of 0.1 against a base width of 0.2 gives 0.5.
     */
    public void bindTextureWithRectIntoUniform(int uniform, Frame baseFrame) {
        textureImage.bind();
        FloatRect oFrameRect = Util.FloatRectMake(textureRect.origin.x - baseFrame.textureRect.origin.x,
                textureRect.origin.y - baseFrame.textureRect.origin.y,
                textureRect.size.width / baseFrame.textureRect.size.width,
                textureRect.size.height / baseFrame.textureRect.size.height);
        GLUtil.sharedUtil().bindFloatRect(oFrameRect, uniform);
    }

    public void draw() {
    }

    public void drawWithoutTextureBinding() {
    }

    public void drawWithoutBind() {
    }

    /**
     * Binds both the texture image and the vertex array; the two methods below skip one or both
     * binds for callers that have already bound them.
     */
    public void drawWithVertexMode(int vertexMode) {
        textureImage.bind();
        texture.bindVertexArray();
        GLES20.glDrawArrays(vertexMode, vertexOffset, vertexLength);
    }

    public void drawWithoutTextureBindingWithVertexMode(int vertexMode) {
        texture.bindVertexArray();
        GLES20.glDrawArrays(vertexMode, vertexOffset, vertexLength);
    }

    public void drawWithVertexModeWithoutBind(int vertexMode) {
        GLES20.glDrawArrays(vertexMode, vertexOffset, vertexLength);
    }

    public boolean drawIntoVertexData(PointeredFloatArray newVertexData, IntRef vertexDataSizeRef,
            GLKMatrix4 mat, FloatColor col) {
        boolean retVal = false;
        // Adds 3, then clears the low bit. For example, 4 vertices give 6 and 5 give 8, so the
        // written count is always even and exceeds vertexLength.
        int vertexLength2 = ((((vertexLength + 3) >> 1) << 1));  //Make sure that we're dealing in pairs
        // vertexDataSizeRef counts remaining capacity in vertices; when too small, nothing is
        // written, it is left unchanged, and false is returned.
        if (vertexDataSizeRef.value >= vertexLength2) {
            PointeredFloatArray vertex = new PointeredFloatArray(texture.vertexArray.vertexData, vertexOffset * 4);
            for (int i = 0; i < vertexLength2; i++) {
                // Only the position goes through mat; the texture coordinates are copied as they
                // are, and each output vertex is eight floats with the colour repeated.
                GLKVector3 oPosition = GLKit.GLKMatrix4MultiplyAndProjectVector3(mat, GLKit.GLKVector3Make(vertex.getValue(0), vertex.getValue(1), 0.0f));
                newVertexData.putValue(oPosition.x); //Position X
                newVertexData.putValue(oPosition.y); //Position Y
                newVertexData.putValue(vertex.getValue(2)); //Tex Coord U
                newVertexData.putValue(vertex.getValue(3)); //Tex Coord V
                newVertexData.putValue(col.red); //Color Red
                newVertexData.putValue(col.green); //Color Green
                newVertexData.putValue(col.blue); //Color Blue
                newVertexData.putValue(col.alpha); //Color Alpha
                // The source pointer moves only while i is in the range Util.inRange checks,
                // starting at 1. The first source vertex is therefore written twice, and the extra
                // slots repeat a vertex instead of reading past the frame.
                if (Util.inRange(i, 1, vertexLength - 1)) {
                    vertex.shiftPointer(4.0f);
                }
            }
            vertexDataSizeRef.value -= vertexLength2;
            retVal = true;
        }
        return retVal;
    }
}
