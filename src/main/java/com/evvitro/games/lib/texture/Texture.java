/*
 * Loads a texture description from a resource file: its images, a block of vertex floats wrapped
 * in a VertexArray, and the frame groups. initFromFile resolves the file, reads where the images
 * live and hands the rest to initFromData, whose reads must follow the file layout exactly. The
 * load and unload methods forward to each TextureImage. loadFrameFromData and saveFrame persist a
 * Frame as a group index plus a frame index. The nested enums decode byte codes for vertex mode,
 * playback type and image wrap.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSBundle;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSMutableDictionary;

import java.util.Locale;

public class Texture {
    public NSMutableArray<FrameGroup> frameGroups;
    boolean frameRadiuses;
    boolean frameRealRadiuses;
    boolean frameAreas;
    boolean frameRealAreas;
    public VertexArray vertexArray;
    /**
     * Raw vertex floats read from the data; the array length is the byte size divided by 4.
     */
    public float[] vertexData;
    /**
     * Holds the same images as textureImages, keyed by name; each image is registered here as soon
     * as it is parsed.
     */
    public NSMutableDictionary<String, TextureImage> textureImagesByName;
    public NSMutableArray<TextureImage> textureImages;
    
    public Texture initFromFile(final String fileName) {
        final NSData data = new NSData(NSBundle.mainBundle().pathForResource(String.format(Locale.US, "%s/%s", new Object[] { G.resourceFolder, fileName }), null));
        final IntRef index = new IntRef(0);
        // The first string in the file names the image folder. The next format joins it directly
        // to the resource folder with no separator and adds a trailing slash, giving the base path
        // handed to each TextureImage.
        final String textureLocation = data.getStringAtIndex(index);
        initFromData(data, index, String.format(Locale.US, "%s%s/", new Object[] { G.resourceFolder, textureLocation }));
        return this;
    }
    
    /**
     * Read order: the image list, the vertex mode byte, four flags, the vertex data size in bytes,
     * the vertex floats, then the frame groups. frameClass must be known before the groups are
     * built.
     */
    public Texture initFromData(final NSData data, final IntRef index, final String path) {
        textureImagesByName = new NSMutableDictionary<String, TextureImage>();
        textureImages = new NSMutableArray<TextureImage>(data, index, new ExtendedRunnable<TextureImage>() {
            @Override
            public TextureImage callback(final IntRef index) {
                final TextureImage textureImage = new TextureImage(data, index, path);
                textureImagesByName.setValue(textureImage, textureImage.name);
                return textureImage;
            }
        });
        final Class[] frameClasses = { TriangleFanFrame.class, TriangleStripFrame.class };
        final VertexMode vertexMode = VertexMode.getFromData(data, index);
        frameRadiuses = data.getBoolean(index);
        frameRealRadiuses = data.getBoolean(index);
        frameAreas = data.getBoolean(index);
        frameRealAreas = data.getBoolean(index);
        // Mode 0 builds fan frames and mode 1 builds strip frames.
        final Class frameClass = frameClasses[vertexMode.getValue()];
        final int vertexDataSize = data.getInt(index);
        // The size is given in bytes and each float takes 4, so 64 bytes fill 16 floats.
        vertexData = new float[vertexDataSize / 4];
        data.getBytes(vertexData, index);
        // Inside the anonymous class, this is the runnable itself, so the Texture is passed in and
        // read back as ref.
        frameGroups = new NSMutableArray<FrameGroup>(data, index, new ExtendedRunnable<FrameGroup>(this) {
            @Override
            public FrameGroup callback(final IntRef index) {
                return new FrameGroup(data, index, (Texture)ref, frameClass);
            }
        });
        vertexArray = new VertexArray(vertexData, vertexDataSize, (GLUtil.texture2DVertexAttributes).length, GLUtil.texture2DVertexAttributes, false);
        return this;
    }
    
    public void dealloc() {
    }
    
    /**
     * Adds each image file name not already in fileNames, so the list can gather unique names
     * across several textures.
     */
    public void addTextureImageFileNames(final NSMutableArray<String> fileNames) {
        for (final TextureImage image : textureImages) {
            if (!fileNames.containsObject(image.fileName)) {
                fileNames.addObject(image.fileName);
            }
        }
    }
    
    public void prepareLoadTextureImages() {
        for (final TextureImage textureImage : textureImages) {
            textureImage.prepareLoad();
        }
    }
    
    public void prepareUnloadTextureImages() {
        for (final TextureImage textureImage : textureImages) {
            textureImage.prepareUnload();
        }
    }
    
    /**
     * Works in two passes, both applying the static filter. The first loads only images listed in
     * TextureController.bitmapsInSizeOrder. The second loads every image whose name lacks
     * Splash.png. An image passing both tests receives load() twice, and a splash image is loaded
     * only if it is listed.
     */
    public void loadTextureImagesStaticOnly(final boolean staticOnly) {
        for (final TextureImage textureImage : textureImages) {
            if ((!staticOnly || textureImage.isStatic) && (TextureController.bitmapsInSizeOrder.contains(textureImage.fileName))) {
                textureImage.load();
            }
        }
        for (final TextureImage textureImage : textureImages) {
            if (!textureImage.fileName.contains("Splash.png")) {
                if (!staticOnly || textureImage.isStatic) {
                    textureImage.load();
                }
            }
        }
    }
    
    public void unloadTextureImagesStaticOnly(final boolean staticOnly) {
        for (final TextureImage textureImage : textureImages) {
            if (!staticOnly || textureImage.isStatic) {
                textureImage.unload();
            }
        }
    }
    
    /**
     * loadCount acts as a marker: negative means the image is dropped, positive means it is
     * wanted. Non-static images are unloaded first, and the controller frees what is unused before
     * the wanted ones load. Static images and those with a zero loadCount are untouched.
     */
    public void exchangeTextureImages() {
        for (final TextureImage textureImage : textureImages) {
            if (!textureImage.isStatic && textureImage.loadCount < 0) {
                textureImage.unload();
            }
        }
        TextureController.sharedTextureController().freeNotUsedExcept(null);
        for (final TextureImage textureImage : textureImages) {
            if (!textureImage.isStatic && textureImage.loadCount > 0) {
                textureImage.load();
            }
        }
    }
    
    public void bindVertexArray() {
        vertexArray.bindArray();
    }
    
    /**
     * Reads a group index and, only if it resolves to a group, a frame index. saveFrame writes a
     * single -1 for a null frame, so the stream stays aligned provided -1 resolves to null.
     */
    public Frame loadFrameFromData(final NSData data, final IntRef index) {
        final FrameGroup frameGroup = frameGroups.objectAtIndexFromData(data, index);
        return (frameGroup != null) ? frameGroup.frames.objectAtIndexFromData(data, index) : null;
    }
    
    /**
     * Writes the group index, then the index within that group, the order loadFrameFromData reads
     * them.
     */
    public void saveFrame(final Frame frame, final NSMutableData data) {
        if (frame != null) {
            frameGroups.indexOfObjectToData(frame.frameGroup, data);
            frame.frameGroup.frames.indexOfObjectToData(frame, data);
        } else {
            data.appendInt(-1);
        }
    }
    
    public enum VertexMode
    {
        vmTriangleFan(0), 
        vmTriangleStrip(1), 
        vmCount(2);
        
        private final int value;
        
        private VertexMode(final int newValue) {
            this.value = newValue;
        }
        
        public int getValue() {
            return this.value;
        }
        
        /**
         * Reads one byte and maps it through getItem.
         */
        public static VertexMode getFromData(final NSData data, final IntRef index) {
            return getItem(data.getByte(index));
        }
        
        /**
         * Any value other than 0, 1 or 2 yields null.
         */
        public static VertexMode getItem(final int v) {
            VertexMode result = null;
            switch (v) {
			case 0:
		        result = vmTriangleFan;
		        break;
			case 1:
		        result = vmTriangleStrip;
		        break;
			case 2:
		        result = vmCount;
		        break;
                default:
                    break;
            }
            return result;
        }
    }
    
    /**
     * FrameGroupInst plays each type as follows. Manual is never advanced by the iterate methods.
     * Random opens on a random frame and stays there. Animation loops from frame 0, and
     * random-start loops from a random frame. Once stops on the last frame.
     */
    public enum FrameGroupType
    {
        fgtManual(0), 
        fgtRandom(1), 
        fgtAnimation(2), 
        fgtAnimationRandomStart(3), 
        fgtAnimationOnce(4);
        
        private final int value;
        
        private FrameGroupType(final int newValue) {
            this.value = newValue;
        }
        
        public int getValue() {
            return this.value;
        }
        
        public static FrameGroupType getFromData(final NSData data, final IntRef index) {
            return getItem(data.getByte(index));
        }
        
        /**
         * Any value outside 0 to 4 yields null.
         */
        public static FrameGroupType getItem(final int v) {
            FrameGroupType result = null;
            switch (v) {
			case 0:
		        result = fgtManual;
		        break;
			case 1:
		        result = fgtRandom;
		        break;
			case 2:
		        result = fgtAnimation;
		        break;
			case 3:
		        result = fgtAnimationRandomStart;
		        break;
			case 4:
		        result = fgtAnimationOnce;
		        break;
                default:
                    break;
            }
            return result;
        }
    }
    
    /**
     * Byte-coded image wrap mode, decoded the same way as the other enums.
     */
    public enum ImageWrap
    {
        iwClampToEdge(0), 
        iwRepeat(1), 
        iwMirroredRepeat(2), 
        iwCount(3);
        
        private final int value;
        
        private ImageWrap(final int newValue) {
            this.value = newValue;
        }
        
        public int getValue() {
            return this.value;
        }
        
        public static ImageWrap getFromData(final NSData data, final IntRef index) {
            return getItem(data.getByte(index));
        }
        
        /**
         * Any value outside 0 to 3 yields null.
         */
        public static ImageWrap getItem(final int v) {
            ImageWrap result = null;
            switch (v) {
			case 0:
		        result = iwClampToEdge;
		        break;
			case 1:
		        result = iwRepeat;
		        break;
			case 2:
		        result = iwMirroredRepeat;
		        break;
			case 3:
		        result = iwCount;
		        break;
                default:
                    break;
            }
            return result;
        }
    }
}
