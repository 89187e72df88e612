/*
 * Reads one texture description from an NSData stream: name, fixed-point size, a wrap byte and a
 * mipmap flag, each read advancing dataIndex. It then takes a reference on the shared
 * TextureControllerImage for its file. Load, unload and bind calls forward to that shared image,
 * so every TextureImage naming the same file uses one GL texture. dealloc gives the reference
 * back.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.NSData;

public class TextureImage {
    public String name;
    public String fileName;
    public FixedPoint size;
    public Texture.ImageWrap imageWrap;
    public boolean useMipmapping;
    public TextureControllerImage image;
    public boolean isStatic;
    public int loadCount;
    
    public TextureImage(NSData data, IntRef dataIndex, String basePath) {
        super();
        this.isStatic = false;
        this.name = data.getStringAtIndex(dataIndex);
        this.fileName = basePath + (this.name);
        this.image = null;
        // name must contain a dot. For example, "bg.png" with basePath "tex/" gives fileName
        // "tex/bg.png" and name "bg". Without a dot, substring(0, -1) throws.
        int dotPos = this.name.lastIndexOf('.');
        this.name = this.name.substring(0, dotPos);
        // The reads must follow the stream's field order exactly.
        this.size = FixedPoint.FixedPointMake(data, dataIndex);
        this.imageWrap = Texture.ImageWrap.getItem(data.getByte(dataIndex));
        this.useMipmapping = data.getBoolean(dataIndex);
        this.image = TextureController.sharedTextureController().getTexture(this.fileName, this.imageWrap, this.useMipmapping);
    }
    public void dealloc() {
		TextureController.sharedTextureController().releaseTexture(this.image);
    }
    /**
     * Creates a separate GL texture that the controller does not track, so the caller owns the id.
     */
    public int generateTexture() {
    	return TextureControllerImage.generateTextureWithFileName(fileName, imageWrap, useMipmapping);
    }
	public void prepareLoad(){
    	this.image.prepareLoad();
    }
    public void prepareUnload() {
    	this.image.prepareUnload();
    }
    
    
    
    public void load() {
    	this.image.load();
    }
    public void unload() {
    	this.image.unload();
    }
    public void bind() {
        this.image.bind();
    }
}
