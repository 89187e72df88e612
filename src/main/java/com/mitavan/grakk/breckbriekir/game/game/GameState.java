/*
 * A main and sub game state pair, each defaulting to its enum's first item. cpy returns a new
 * instance with the same two values, which Control uses to hold its own state.
 */
package com.mitavan.grakk.breckbriekir.game.game;

public class GameState
{
    public Game.GameMainState mainState = Game.GameMainState.getItem(0);
    public Game.GameSubState subState = Game.GameSubState.getItem(0);

    public GameState() {}

    public GameState(Game.GameMainState mainState, Game.GameSubState subState)
    {
        this.mainState = mainState;
        this.subState = subState;
    }

    public GameState cpy()
    {
        return new GameState(mainState, subState);
    }
}
