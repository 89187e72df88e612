/*
 * Represents one GL texture loaded from an asset file, where textureID 0 means not loaded.
 * prepareLoad and prepareUnload only record pending requests in two counters that cancel each
 * other out. load and unload act at once and reset both counters, and bind loads on demand before
 * binding. generateTextureWithFileName decodes the asset, uploads it into a new GL texture with
 * filter and wrap settings, and returns its id, or 0 on failure.
 */
package com.evvitro.games.lib.texture;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.glutil.GLUtil;

import java.io.InputStream;
import java.nio.IntBuffer;

public class TextureControllerImage {
	/**
	 * Indexed by ImageWrap.getValue(): 0 is clamp, 1 is repeat, 2 is mirrored repeat.
	 */
	public static int imageWraps[] = { GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_REPEAT, GLES20.GL_MIRRORED_REPEAT };
	
	public int loadCount;
	public int unloadCount;
	/**
	 * Changed by TextureController.getTexture and releaseTexture.
	 */
	public int refCount;
	public Texture.ImageWrap imageWrap = Texture.ImageWrap.getItem(0);
	public String fileName;
	public int textureID;
	public boolean useMipmapping;
	public TextureControllerImage(String aFileName, Texture.ImageWrap anImageWrap, boolean anUseMipmapping) {
		fileName = aFileName;
		imageWrap = anImageWrap;
		useMipmapping = anUseMipmapping;
	}

	/**
	 * When not loaded, counts a load request; when loaded, cancels one pending unload instead. For
	 * example, a loaded image given two prepareUnload calls and one prepareLoad keeps
	 * unloadCount=1, so exchangeTextureImages still unloads it.
	 */
	public void prepareLoad() {
		if (textureID==0) {
			loadCount++;
		} else {
			if (unloadCount != 0){
				unloadCount--;
			}
		}
	}
	public void prepareUnload() {
		if (textureID != 0) {
			unloadCount++;
		} else {
			if (loadCount != 0){
				loadCount--;
			}
		}
	}
	
	/**
	 * Does nothing if already loaded, but always clears both counters so pending requests are
	 * treated as handled.
	 */
	public void load() {
		if (textureID==0){
			textureID = TextureControllerImage.generateTextureWithFileName(fileName, imageWrap, useMipmapping);
		}
		loadCount = 0;
		unloadCount = 0;		
	}
	
	public void unload() {
		if (textureID != 0) {
			GLUtil.sharedUtil().deleteTexture(textureID);
			textureID = 0;		
		}
		loadCount = 0;
		unloadCount = 0;
	}
	

	/**
	 * The first bind after an unload decodes and uploads the file on the calling thread, which
	 * needs a current GL context.
	 */
	public void bind() {
		load();
		GLUtil.sharedUtil().bindTexture(textureID);
	}
	
	/**
	 * Returns 0 when decoding yields no bitmap or when any exception is thrown (it is logged).
	 */
	public static int generateTextureWithFileName(String fileName, Texture.ImageWrap imageWrap, Boolean useMipmapping) {
		try{
			int textureID = 0;
			try {
				System.gc();
				AssetManager assetManager = STApplication.context.getAssets();

            	InputStream is = assetManager.open(fileName);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // This first pass reads only the image bounds. reset rewinds the asset stream so
                // the second decode starts from the beginning.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, opts);
                is.reset();
                

                Bitmap textureBitmap = BitmapFactory.decodeStream(is);
                
                is.close();
				if (textureBitmap != null) {
					IntBuffer ib = IntBuffer.allocate(1);
					ib.put(0, textureID);
					GLES20.glGenTextures(1, ib);
					textureID = ib.get(0);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
					
					G.currentTexture = textureID;
	
		            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
		            // In core OpenGL ES 2.0, a non-power-of-two image is only complete with
		            // CLAMP_TO_EDGE and no mipmapping.
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, useMipmapping ? GLES20.GL_LINEAR_MIPMAP_NEAREST : GLES20.GL_LINEAR);
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, imageWraps[ imageWrap.getValue() ]);
		            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, imageWraps[ imageWrap.getValue() ]);
					if (useMipmapping) {
						GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
					}
					// GL keeps its own copy after texImage2D, so the bitmap can be recycled right
					// away.
					textureBitmap.recycle();
					System.gc();
				}
			} catch (Exception e) {
				D.error(e);
			}
			return textureID;
		} finally {
		}
	}
}
