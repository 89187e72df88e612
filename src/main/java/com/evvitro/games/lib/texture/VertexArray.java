/*
 * Wraps one OpenGL ES 2.0 array buffer that holds interleaved float vertex data, together with the
 * attribute layout needed to draw from it. initWithVertexData copies the float array into a direct
 * native-order buffer and uploads it. It also works out each attribute's component byte size and
 * the total stride, which __bindArray later uses to point every attribute at its offset inside one
 * vertex. GLUtil.lastVertexBuffer and GLUtil.lastVertexArray are shared caches of what is
 * currently bound, so each method here that binds a buffer also updates lastVertexBuffer. That
 * lets bindBuffer skip redundant binds.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.glutil.VertexAttribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class VertexArray {
    /**
     * Every instance is appended here when initialized; nothing in this class removes it,
     * including dealloc.
     */
    public static List<VertexArray> vertexArrays = new ArrayList<VertexArray>();

    public int vertexBuffer;
    /**
     * Holds the caller's array itself, so reloadBufferData re-uploads any later edits made to that
     * array.
     */
    public float[] vertexData;
    public FloatBuffer floatBuffer;
    public int vertexDataSize;
    public int vertexAttributeCount;
    public boolean isStatic;
    public VertexAttribute[] vertexAttributes;
    public int stride = 0;
    public int[] componentSizes;

    public VertexArray() { }
    /**
     * Must run on a thread with a current GL context, because it generates and fills a GL buffer;
     * it returns this so it can be chained after the no-argument constructor.
     */
    public VertexArray initWithVertexData(float[] aVertexData, int aVertexDataSize, int aVertexAttributeCount, VertexAttribute[] aVertexAttributes, boolean aIsStatic) {
        VertexArray.vertexArrays.add(this);
        isStatic = aIsStatic;
        this.vertexAttributeCount = aVertexAttributeCount;
        vertexAttributes = aVertexAttributes;
        int[] tmp = new int[1];
        GLES20.glGenBuffers(1, tmp, 0);
        vertexBuffer = tmp[0];
        this.vertexData = aVertexData;
        this.vertexDataSize = aVertexDataSize;
        {
            // Allocates four bytes per float in native byte order, the layout GL reads from client
            // memory; position(0) rewinds after put so the upload starts at the first float.
            floatBuffer = ByteBuffer.allocateDirect(aVertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            floatBuffer.put(aVertexData).position(0);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            // Records the bind in the shared cache so a following bindBuffer for this same buffer
            // is skipped.
            GLUtil.lastVertexBuffer = this.vertexBuffer;

            // Uploads capacity times four bytes, the whole array; static data gets the
            // GL_STATIC_DRAW hint and dynamic data gets GL_DYNAMIC_DRAW.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * 4, floatBuffer, aIsStatic ? GLES20.GL_STATIC_DRAW : GLES20.GL_DYNAMIC_DRAW);

        }
        // Byte size of one component of each attribute
        componentSizes = new int[aVertexAttributeCount];
        // Any type other than byte or short is counted as four bytes. For example, a GL_FLOAT
        // attribute of size 3 plus a GL_UNSIGNED_BYTE attribute of size 4 gives a stride of 12 + 4
        // = 16 bytes.
        for (int i = 0; i < aVertexAttributeCount; i++) {
            componentSizes[i] = 4;
            if (aVertexAttributes[i].type == GLES20.GL_BYTE || aVertexAttributes[i].type == GLES20.GL_UNSIGNED_BYTE) {
                componentSizes[i] = 1;
            } else if (aVertexAttributes[i].type == GLES20.GL_SHORT || aVertexAttributes[i].type == GLES20.GL_UNSIGNED_SHORT) {
                componentSizes[i] = 2;
            }
            stride += aVertexAttributes[i].size * componentSizes[i];
        }
        GLUtil.sharedUtil().bindVertexArray(null);
        return this;
    }

    public VertexArray(float[] aVertexData, int aVertexDataSize, int aVertexAttributeCount, VertexAttribute[] aVertexAttributes, boolean aIsStatic) {
        initWithVertexData(aVertexData, aVertexDataSize, aVertexAttributeCount, aVertexAttributes, aIsStatic);
    }

    /**
     * Clears the cached buffer id before deleting, so a later bindBuffer call never assumes the
     * deleted name is still bound.
     */
    public void dealloc() {
        GLUtil.sharedUtil().bindVertexArray(null);
        GLUtil.lastVertexBuffer = 0;
        GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
    }

    /**
     * Binds this buffer if it is not already bound, then sets attribute pointers only when another
     * array was last set up. Each attribute's offset is the sum of the byte sizes of the
     * attributes before it, so with the 16-byte example above the second attribute starts at
     * offset 12.
     */
    public void __bindArray() {
        int offset = 0;
        bindBuffer();
        if (GLUtil.lastVertexArray != this) {
            GLUtil.lastVertexArray = this;
            for (int i = 0; i < vertexAttributeCount; i++) {
                GLES20.glEnableVertexAttribArray(vertexAttributes[i].index.getValue());
                GLES20.glVertexAttribPointer(vertexAttributes[i].index.getValue(), vertexAttributes[i].size, vertexAttributes[i].type, false, stride, offset);
                offset += vertexAttributes[i].size * componentSizes[i];
            }
        }
    }
    /**
     * Goes through GLUtil instead of calling __bindArray directly, which keeps GLUtil's view of
     * the current array in step.
     */
    public void bindArray() {
        GLUtil.sharedUtil().bindVertexArray(this);
    }

    /**
     * Returns true only when it actually issued glBindBuffer, and false when the cache shows this
     * buffer is already bound.
     */
    public boolean bindBuffer() {
        if (GLUtil.lastVertexBuffer != vertexBuffer) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            GLUtil.lastVertexBuffer = vertexBuffer;
            return true;
        }
        return false;
    }

    /**
     * Generates a new buffer name and uploads the current floatBuffer contents into it with the
     * original usage hint; the earlier name in vertexBuffer is simply replaced.
     */
    public void reGenBufferData() {
        int[] tmp = new int[1];
        GLES20.glGenBuffers(1, tmp, 0);
        vertexBuffer = tmp[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLUtil.lastVertexBuffer = vertexBuffer;
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * 4, floatBuffer, isStatic ? GLES20.GL_STATIC_DRAW : GLES20.GL_DYNAMIC_DRAW);
    }

    /**
     * Rebuilds floatBuffer from vertexData. When the element count is unchanged, it overwrites the
     * existing storage with glBufferSubData; otherwise it reallocates the storage with
     * glBufferData at the new size.
     */
    public void reloadBufferData() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLUtil.lastVertexBuffer = vertexBuffer;
        if (floatBuffer.capacity() == vertexData.length) {
            floatBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            floatBuffer.put(vertexData).position(0);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, floatBuffer.capacity() * 4, floatBuffer);
        } else {
            floatBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            floatBuffer.put(vertexData).position(0);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatBuffer.capacity() * 4, floatBuffer, isStatic ? GLES20.GL_STATIC_DRAW : GLES20.GL_DYNAMIC_DRAW);
        }
    }
}
