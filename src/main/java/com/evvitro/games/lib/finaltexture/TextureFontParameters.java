/*
 * Holds the arguments for one TextureFont. FinalTexture looks up frameGroupName among the loaded
 * frame groups and passes the offset and margins through unchanged.
 */
package com.evvitro.games.lib.finaltexture;

public class TextureFontParameters {
    public String frameGroupName;
    public int offset;
    public int leftMargin;
    public int rightMargin;

    public TextureFontParameters initWithFrameGroupName(String aFrameGroupName, int anOffset, int aLeftMargin, int aRightMargin) {
        frameGroupName = aFrameGroupName;
        offset = anOffset;
        leftMargin = aLeftMargin;
        rightMargin = aRightMargin;
        return this;
    }
}
