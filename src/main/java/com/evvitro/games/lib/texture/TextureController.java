/*
 * Keeps one shared registry of GL textures keyed by asset file name, plus a static cache of
 * decoded bitmaps. getTexture creates or reuses a TextureControllerImage and counts a reference,
 * and releaseTexture takes one away, never going below zero. unloadNotUsed and freeNotUsedExcept
 * act on entries whose count is zero. exchangeTextureImages carries out the load and unload
 * requests counted by prepareLoad and prepareUnload. The bitmap cache is kept as two static
 * structures that must hold the same keys, with the key list sorted by byte size, largest first.
 */
package com.evvitro.games.lib.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;

import java.nio.IntBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class TextureController {
	public static TextureController textureController = null;
	
	public static NSDictionary<String,Bitmap> cachedBitmaps = new NSDictionary<String,Bitmap>();
	public static NSArray<String> bitmapsInSizeOrder = new NSArray<String>();
	public int textureSizeDivision = 1;
	public int minimumTextureSize = 1;
	/**
	 * One entry per file name. If a second caller asks for the same file with different wrap or
	 * mipmap settings, it gets the first caller's settings.
	 */
	public NSMutableDictionary<String,TextureControllerImage> textureImages = new NSMutableDictionary<String,TextureControllerImage>();
	
	public static TextureController sharedTextureController() {
		if (textureController == null) {
			textureController = new TextureController();
		}
		return textureController;
	}
	
	/**
	 * Deletes each entry's GL texture through a one-element IntBuffer, which needs the GL context
	 * current on this thread. The entries stay in textureImages and their textureID fields are not
	 * changed.
	 */
	public void dealloc() {
		for (String key : textureImages.keySet()) {
			int textureID = textureImages.get(key).textureID;
			
			IntBuffer ib = IntBuffer.allocate(1);
			ib.put(0, textureID);
			GLES20.glDeleteTextures(1, ib);
			textureID = ib.get(0);
		}
	}
	
	
	public static void clearCache() {
		cachedBitmaps.clear();
		bitmapsInSizeOrder.clear();
	}
	
	/**
	 * A key that is already present is ignored, so the first bitmap stored under it is kept.
	 * Otherwise the key list is re-sorted by rowBytes*height. For example, a 100x50 ARGB_8888
	 * bitmap (400 row bytes, 20000 bytes) sorts before a 64x64 one (256 row bytes, 16384 bytes).
	 */
	public static void addToCache(String key, Bitmap value) {
		if (!cachedBitmaps.containsKey( key)){
			cachedBitmaps.addObject( value, key);
			bitmapsInSizeOrder.add(key);
			D.e("--Addedto cache: " + key);
			if (bitmapsInSizeOrder.size() > 1){
				// Largest bitmaps first
				Collections.sort(bitmapsInSizeOrder, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						int rowBytes = cachedBitmaps.get(lhs).getRowBytes();
						long ls = rowBytes * (cachedBitmaps.get(lhs).getHeight());
						
						rowBytes = cachedBitmaps.get(rhs).getRowBytes();
						long rs = rowBytes * (cachedBitmaps.get(rhs).getHeight());
						// The comparison is reversed, so bigger byte counts come first.
						return ls > rs ? -1 : (ls < rs ? 1 : 0);
					}
				});
			}
			
			for (String k : bitmapsInSizeOrder) {
				D.w("-------"+k);
			}
		}
	}
	
	/**
	 * Drops the bitmap from both structures without recycling it, so recycling is up to the
	 * caller.
	 */
	public static void removeFromCache(String key) {
		if (cachedBitmaps.containsKey(key)){
			cachedBitmaps.remove(key);
			bitmapsInSizeOrder.remove(key);
			D.e("--Removed from cache: " + key);
		}
		for (String k : bitmapsInSizeOrder) {
			D.w("-------"+k);
		}
	}
	
	/**
	 * Walks from the end of the list, which is the smallest bitmap, and collects keys until their
	 * summed bytes reach size. The bitmap that crosses the limit is included, and nothing is
	 * removed from the cache. For example, with sizes 400, 300 and 100 and size=350, it returns
	 * the keys for 100 and 300 (total 400). An empty cache returns an empty list, and size<=0
	 * returns only the smallest key.
	 */
	public static NSArray<String> getBitmapsFromCacheUntilSize(int size) {
		NSArray<String> result = new NSArray<String>();
		int s = 0;
		// Walk from the smallest bitmap upwards
		for (int i = bitmapsInSizeOrder.size() - 1; i >= 0 ; i--) {
			result.add(bitmapsInSizeOrder.get(i));
			int rowBytes = cachedBitmaps.get(bitmapsInSizeOrder.get(i)).getRowBytes();
			s +=  rowBytes * (cachedBitmaps.get(bitmapsInSizeOrder.get(i)).getHeight());
			if (s >= size)
				break;
		}
		return result;
		
	}

	/**
	 * No GL work is done here: the texture is decoded and uploaded later, by load or bind. Every
	 * call adds one reference, even when the entry is reused.
	 */
	public TextureControllerImage getTexture(String fileName, Texture.ImageWrap imageWrap, boolean useMipmapping) {
		TextureControllerImage textureImage = textureImages.get(fileName);
		if (textureImage == null){
			textureImage = new TextureControllerImage(fileName, imageWrap, useMipmapping);
			textureImages.setObject(textureImage, fileName);
		}
		textureImage.refCount++;
		return textureImage;
	}
	
	public static void clearBitmapCache(){
		for (Bitmap bitmap: cachedBitmaps.values()) {
			bitmap.recycle();
		}
 		clearCache();
		System.gc();
	}
	
	/**
	 * The limit is 85% of the maximum heap. For example, with a 100 MB heap, 80 MB used and need
	 * of 10 MB, 90 > 85 triggers release. Bitmaps are recycled in map iteration order, not size
	 * order, with a GC after each, until usage plus need fits.
	 */
	public static void releaseSomeCacheIfNeed(int need) {
		D.w("--Release some cache if needed " + need);
		if (STMainActivity.getUsedMemorySize() + need > STMainActivity.getMaxHeapSize() * 0.85f){
			NSArray<String> released = new NSArray<String>();
			
			for(Map.Entry<String, Bitmap> entry: cachedBitmaps.entrySet()){
				entry.getValue().recycle();
				released.add(entry.getKey());
				System.gc();
				D.w("--Used: " + STMainActivity.getUsedMemorySize());
				if (STMainActivity.getUsedMemorySize() + need <= STMainActivity.getMaxHeapSize() * 0.85f){
					break;
				}
			}
			// Keys are removed only after the loop, so cachedBitmaps is not changed while its
			// entries are being iterated.
			for (String key : released) {
				removeFromCache(key);
			}
		}
	}
	
	/**
	 * Only lowers the count; a count of zero makes the entry eligible for unloadNotUsed or
	 * freeNotUsedExcept.
	 */
	public void releaseTexture(TextureControllerImage textureImage) {
		textureImage.refCount = M.MAX(textureImage.refCount-1, 0);
	}
	/**
	 * All pending unloads run before any loads, so textures are freed before new ones are decoded.
	 */
	public void exchangeTextureImages() {
		for (TextureControllerImage textureImage : textureImages.allValues()) {
			if (textureImage.unloadCount > 0) {
				textureImage.unload();
			}
		}
		for (TextureControllerImage textureImage : textureImages.allValues()) {
			if (textureImage.loadCount > 0) {
				textureImage.load();
			}
		}
	}
	
	/**
	 * Deletes GL textures whose count is zero but keeps the entries, so a later bind reloads them.
	 */
	public void unloadNotUsed() {
		for (TextureControllerImage textureImage : textureImages.allValues()) {
			if (textureImage.refCount <= 0) {
				textureImage.unload();
			}
		}
	}
	
	/**
	 * Entries with refCount exactly 0 that are not named in fileNames (null spares none) have
	 * their GL texture deleted and are removed from the map. Keys are gathered first and removed
	 * after the loop.
	 */
	public void freeNotUsedExcept(NSArray<String> fileNames) {
		NSMutableArray<String> keys = new NSMutableArray<String>();
		for (String key : textureImages.keySet()) {
			if ((fileNames == null || !fileNames.containsObject(key)))
			{
				TextureControllerImage image = textureImages.get(key);
				if (image.refCount == 0){
					int textureID = image.textureID;							
					IntBuffer ib = IntBuffer.allocate(1);
					ib.put(0, textureID);
					GLES20.glDeleteTextures(1, ib);
					keys.addObject(key);
				}
			}
		}
		textureImages.removeObjectsForKeys(keys);
	}
	
	/**
	 * Drops every entry without making any GL call.
	 */
	public void reset() {
		textureImages.clear();
	}
}
