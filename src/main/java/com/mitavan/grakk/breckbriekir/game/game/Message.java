/*
 * Pairs an icon index with text and caches the text width, measured with the base font at scale 1,
 * so layout code can read textWidth instead of measuring again.
 */
package com.mitavan.grakk.breckbriekir.game.game;

import com.mitavan.grakk.breckbriekir.game.core.GameData;

public class Message
{
    public int iconIndex;
    public String text;
    public float textWidth;

    public Message initWithIconIndex(int anIconIndex, String aText)
    {
        iconIndex = anIconIndex;
        text = aText;
        // Needs the shared GameData's baseFont to be loaded before any Message is initialised.
        textWidth = GameData.sharedGameData().baseFont.textExtents(text, 1.0f, 0.0f).x;
        return this;
    }
}
