/*
 * Names one control by its name plus an index, defaulting to the first name and index 0; cpy
 * returns an independent pair with the same values.
 */
package com.mitavan.grakk.breckbriekir.game.game;

public class SpecificControl
{
    public Game.ControlName name = Game.ControlName.getItem(0);
    public int index;

    public SpecificControl() {}

    public SpecificControl(Game.ControlName name, int index)
    {
        this.name = name;
        this.index = index;
    }

    public SpecificControl cpy()
    {
        return new SpecificControl(name, index);
    }
}
