/*
 * Adapts libGDX Box2D's ContactListener to LevelInst: each of the four contact callbacks is passed
 * straight through, with its arguments, to the same-named method of the level given at
 * construction.
 */
package com.mitavan.grakk.breckbriekir.game.core;

import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;

public class LevelInstContactListener implements ContactListener
{
    LevelInst levelInst;

    LevelInstContactListener(LevelInst aLevelInst)
    {
        levelInst = aLevelInst;
    }

    @Override
    public void beginContact(Contact contact) {
        levelInst.beginContact(contact);
    }

    @Override
    public void endContact(Contact contact) {
        levelInst.endContact(contact);
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        levelInst.preSolve(contact, oldManifold);
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
        levelInst.postSolve(contact, impulse);
    }
}
