/*
 * Loads a binary vertex-entity file from G.resourceFolder and draws its entities, each optionally
 * with its own texture. The constructor reads a leading float version and only builds a
 * VertexEntities_1_0 parser when that version equals 1. The assign methods replace the whole
 * texture list, and drawEntity binds the texture at the entity's index before delegating the draw.
 */
package com.evvitro.games.lib.texture;

import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;

import java.util.Locale;

public class VertexEntities {
    VertexEntitiesProtocol entities;
    NSMutableArray<TextureImage> textureImages;
    public VertexEntities(String fileName) {
        // The file name is appended directly to G.resourceFolder with no separator added.
        String filePath = String.format(Locale.US, "%s%s", G.resourceFolder, fileName);
        NSData entityData = new NSData(filePath);
        IntRef dpos = new IntRef();

        // Reads the version and advances dpos past it, so the version parser continues at the byte
        // after it.
        float version = entityData.getFloatAtIndex(dpos);
        if (version == 1) {
            entities = new VertexEntities_1_0(entityData, dpos);
        }
    }
    /**
     * Replaces any earlier list, so only entity 0 gets a texture bound from then on.
     */
    public void assignTextureImage(TextureImage aTextureImage) {
        textureImages = new NSMutableArray<TextureImage>();
        textureImages.add(aTextureImage);
    }
    public void assignTextureImages(NSArray<TextureImage> aTextureImages) {
        textureImages = new NSMutableArray<TextureImage>().initWithArray(aTextureImages);
    }
    /**
     * Keeps one texture per frame, in frame order, so entity i is drawn with frame i's texture.
     */
    public void assignTextureImagesFromFrameGroup(FrameGroup frameGroup) {
        textureImages = new NSMutableArray<TextureImage>(frameGroup.frames.count());
        for (int i = 0; i < frameGroup.frames.count(); i++) {
            textureImages.addObject(frameGroup.frameAtIndex(i).textureImage);
        }
    }

    /**
     * Entities whose index is at or beyond the texture count are drawn with whatever texture is
     * already bound.
     */
    public void drawEntity(int index) {
        if (textureImages != null && index < textureImages.count()) {
            textureImages.objectAtIndex(index).bind();
        }
        entities.drawEntity(index);
    }
}
