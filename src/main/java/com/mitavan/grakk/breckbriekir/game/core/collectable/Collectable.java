/*
 * Models a dropped pickup as a scene object driven by a Box2D dynamic body, stepped through a
 * state machine each frame. postLoad creates the body at the original position, or loadFromData
 * rebuilds it from a save. paddleCollision or the bottom-line check in iterateByDelta then moves
 * it out of csFalling and updates the level's gold totals. Next, iterateByDelta strips the
 * fixtures and ends in csDestroyed, either through a shrink animation or by falling past the
 * screen bottom. Drawing reads the body's position and angle, so the body must exist while the
 * object is drawn.
 */
package com.mitavan.grakk.breckbriekir.game.core.collectable;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.mitavan.grakk.breckbriekir.game.core.ui.GoldBonusIndicator;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.box2dex.Box2DStreamer;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.Scene;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectTemplate;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Выпадающий из блока "подарок" - золото, кристалл и т.п.
 *
 * Это просто объект, который видно на экране, который можно собрать, если стукнуть ракеткой
 * по нему.
 */
public class Collectable extends SceneObject implements GameObject {

    /**
     * Scratch point and vector for paddleCollision, so no objects are allocated per pickup; being
     * static, they are shared by every instance.
     */
    static FloatPoint tmp1FP_paddleCollision = new FloatPoint();
    static Vector2 tmp1V2_paddleCollision = new Vector2();

    /**
     * Fixtures are copied here before being destroyed, so the body's fixture list is never changed
     * while it is being iterated.
     */
    static ArrayList<Fixture> deadFixtures = new ArrayList<Fixture>();


    public Collectable() {
        super();
    }

    /**
     * Создаёт объект на лету в заданной точке по шаблону.
     */
    public Collectable initOnTheFlyAt(FloatPoint aPosition, SceneObjectTemplate objectTemplate, Scene scene) {
        super.initWithTemplate(objectTemplate, scene);

        // Must come before postLoad, which places the body at originalPosition().
        setOriginalPosition(aPosition);
        // Set before postLoad because postLoad reads it to skip the template postLoad and to add a
        // random spin.
        isOnTheFly = true;
        postLoad();

        return this;
    }

    public Collectable initFromData(NSData rdr, IntRef off, LevelInst levelInst) {
        SceneObjectTemplate objectTemplate = levelInst.scenes.objectTemplatesByIndex.objectAtIndexFromData(rdr, off);
        super.initFromData(rdr, off, objectTemplate, levelInst);
        return this;
    }

    public void postLoad() {
        if (!isOnTheFly)
            super.postLoad();

        BodyDef bdef = new BodyDef();

        bdef.type = BodyDef.BodyType.DynamicBody;
        // Scene coordinates become physics coordinates by multiplying by Core.worldScale;
        // iterateByDelta and applyMatrix divide by it to go back.
        bdef.position.set(originalPosition().x * Core.worldScale, originalPosition().y * Core.worldScale);
        bdef.angle = rotation;
        bdef.linearDamping = 3.0f;

        if (isOnTheFly) {
            // The random spin is pushed away from zero by π in its own direction: if
            // randomSignedFloat returns -0.3, the speed becomes -0.3π - π = -1.3π rad/s, so a
            // spawned drop never barely turns.
            bdef.angularVelocity = Util.randomSignedFloat() * M.PI;
            bdef.angularVelocity += Util.signf(bdef.angularVelocity) * M.PI;
        }

        body = levelInst().world.createBody(bdef);

        body.setUserData(this);

        // loadFromData builds fixtures with the same numeric arguments, so both paths must be
        // changed together.
        frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZero(P.FP.next()), Core.worldScale, body, 3.0f, 0.4f, 0.8f, (short) 32, (short) 39, false);


        state = Core.CollectableState.csFalling;
        // applyMatrix scales the sprite whenever this is above 0; during csDestroying it grows by
        // delta/0.25 from 0.5 to 1, which takes 0.125 s.
        collectIteration = 0.5f;
    }

    public void destroy() {

        //чистим физику


        levelInst().world.destroyBody(body);
        // loadFromData checks body for null to decide whether a body still exists.
        body = null;

    }

    public LevelInst levelInst() {
        return (LevelInst) scene;
    }


    /* GameObject */
    public boolean isActive() {
        // len2 ≥ 0.25 means a speed of at least 0.5 world units per second.
        return (state == Core.CollectableState.csFalling && body.getLinearVelocity().len2() >= 0.25f);
    }

    public boolean isReactive() { return (state == Core.CollectableState.csFalling); }

    public Vector2 worldPosition(Vector2 position) {
        return position.set(body.getPosition());
    }

    public Core.SaveType saveType() {
        // Objects listed in the scene's objects are saved as static; dynamically created ones are
        // saved as dynamic.
        return (scene.objects.containsObject(this)) ? Core.SaveType.stStatic : Core.SaveType.stDynamic;
    }

    public Body getBody() {
        return body;
    }

    public String getPickUpSound() {
        // Subclasses return the sound name that iterateByDelta plays on pickup.
        return null;
    }

    public void paddleCollision() {
        // The state guard makes every call after the first do nothing, so gold is added only once.
        if (state == Core.CollectableState.csFalling) {
            state = Core.CollectableState.csPickedUp;

            // Turning off gravity and zeroing velocity freezes the body where it was hit while it
            // shrinks.
            body.setGravityScale(0.0f);
            body.setLinearVelocity(Vector2.Zero);

            int earn = objectTemplate.properties.intForKey("Collectable-Value");
            levelInst().goldEarned += earn;

            Vector2 worldPosition = tmp1V2_paddleCollision.set(body.getPosition());
            // Scaling by 200 gives the point used for both the gold indicator and the particle
            // burst.
            worldPosition.scl(200.0f);

            GoldBonusIndicator goldBonusIndicator = new GoldBonusIndicator();
            levelInst().createdVirtualGameObjects.addObject(goldBonusIndicator.initAt(
                    Util.FloatPointMake(tmp1FP_paddleCollision, worldPosition.x, worldPosition.y + levelInst().paddle.getGoldBonusIndicatorOffset()),
                    earn,
                    levelInst()
            ));

            // Emitter 0 of the template's bundle is a one-off burst at the pickup point.
            levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(0), 0, Util.FloatPointMakePool(worldPosition.x, worldPosition.y), true, true);
        }
    }

    public void bottomCollision() {
        if (state == Core.CollectableState.csFalling) {
            state = Core.CollectableState.csReachedBottom;

            int loss = objectTemplate.properties.intForKey("Collectable-Value");
            levelInst().goldLost += loss;
        }
    }

    public boolean iterateByDelta(float delta) {
        // y grows downward here: reaching viewSize.height plus levelOffset means the drop has
        // reached the bottom of the view.
        float y = body.getPosition().y / Core.worldScale;

        float bottomY = levelInst().viewSize.height + levelInst().levelOffset;

        if (state == Core.CollectableState.csFalling) {
            if (y >= bottomY) {
                bottomCollision();
            }
        }

        //если собрали либо умерли на дне - то убираем все фикстуры с физики и делаем соответствующий
        // сдвиг состояния

        if (state == Core.CollectableState.csPickedUp || state == Core.CollectableState.csReachedBottom) {

            // Cleared first because the list is static and shared by all instances.
            deadFixtures.clear();

            Iterator<Fixture> iter = body.getFixtureList().iterator();
            while (iter.hasNext()) {
                Fixture f = iter.next();
                deadFixtures.add(f);
            }

            for (Fixture f : deadFixtures)
                body.destroyFixture(f);

            if (state == Core.CollectableState.csPickedUp)
                levelInst().playSound(getPickUpSound());


            // Later checks in this same call see the new state: csDestroying starts the shrink,
            // and csFallingOverBottom keeps falling without fixtures until it is 45 units past the
            // bottom.
            state = (state == Core.CollectableState.csPickedUp) ? Core.CollectableState.csDestroying : Core.CollectableState.csFallingOverBottom;

        }

        //проверяем, ушёл ли объект за нижний край экрана
        if (state == Core.CollectableState.csFallingOverBottom) {
            if (y >= bottomY + 45.0f) {
                state = Core.CollectableState.csDestroyed;
            }
        }

        if (state == Core.CollectableState.csDestroying) {
            // At 60 fps each frame adds about 0.067, so going from 0.5 to 1 takes about 8 frames.
            collectIteration += delta / 0.25f;

            if (collectIteration >= 1) {
                state = Core.CollectableState.csDestroyed;
            }
        }

        // Template objects stay in the scene with an inactive body, so they can still be saved;
        // objects created on the fly are removed.
        if (state == Core.CollectableState.csDestroyed) {
            //помечаем на физике как неактивное навсегда
            if (!isOnTheFly)
                body.setActive(false);

            return isOnTheFly;//true для объектов, созданных на лету

        }

        return false;//не удаляем
    }


    public static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();


    public void applyMatrix(GLKMatrix4 matrix, boolean withRotation) {

        Vector2 position = body.getPosition();
        float angle = body.getAngle();
        //world matrix

        GLKit.GLKMatrix4TranslateSelf(matrix, position.x / Core.worldScale, position.y / Core.worldScale, 0);

        if (withRotation)
            GLKit.GLKMatrix4RotateZSelf(matrix, angle);

        if (collectIteration > 0)
            GLUtil.GLKMatrix4Scale2Self(matrix, Util.bubbleDownInterval(collectIteration));

    }

    public void drawWithMatrix(GLKMatrix4 matrix) {
        drawWithMatrix_tmp1M4.set(matrix);

        // Compares the states' numeric values, so every state ordered below csDestroyed is drawn.
        if (state.value < Core.CollectableState.csDestroyed.getValue()) {//рисуем пока оно не пропало НАВСЕГДА

            applyMatrix(drawWithMatrix_tmp1M4, true);
            levelInst().glUtil.bind2DMatrix(drawWithMatrix_tmp1M4);
            frameGroupInst.currentFrame.draw();
        }

    }

    public void drawEffectWithMatrix(GLKMatrix4 m) {
        //does nothing
    }


    public void loadFromData(NSData rdr, IntRef off) {
        super.loadFromData(rdr, off);


        // Reads the flag that saveToData writes with appendBool.
        if (rdr.getBoolAtIndex(off)) {//тело сохранено

            if (body != null) {//тело уже есть, загружаем в него
                Box2DStreamer.loadBody(body, rdr, off, true, true);
            } else {//тела нет, создаём его по сохранённому описанию
                BodyDef bdef = new BodyDef();

                bdef.type = BodyDef.BodyType.DynamicBody;
                // Defaults matching postLoad, set before loadBodyDef fills in the saved values.
                bdef.linearDamping = 3.0f;


                Box2DStreamer.loadBodyDef(bdef, rdr, off, true, true);

                body = levelInst().world.createBody(bdef);

                body.setUserData(this);

                frameGroupInst.currentFrame.shape.addFixturesForObject(this, Util.FloatPointZero(), Core.worldScale, body, 3.0f, 0.4f, 0.8f, (short) 32, (short) 39, false);

                // The original position is recovered by dividing the saved body position by
                // Core.worldScale.
                FloatPoint newOriginalPosition = Util.FloatPointMakeNew(bdef.position.x / Core.worldScale, bdef.position.y / Core.worldScale);
                setOriginalPosition(newOriginalPosition);

            }

        } else {//если тело не сохранено, то удаляем его (если в игровом мире оно есть)
            // destroy also clears body, keeping later null checks accurate.
            if (body != null)
                destroy();
        }

        // These reads must stay in the same order and sizes as the writes in saveToData.
        isOnTheFly = rdr.getBytes(isOnTheFly, off, F.sizeof(isOnTheFly));
        state = Core.CollectableState.getFromData(rdr, off);

        if (isOnTheFly) {

            // Needs a body at this point, either saved or created above.
            Vector2 worldPosition = body.getPosition().cpy();
            worldPosition.scl(200.0f);

            setOriginalPosition(Util.FloatPointMakeNew(worldPosition.x, worldPosition.y));

        } else {
            // Matches iterateByDelta, which deactivates the body of a destroyed template object.
            body.setActive(state != Core.CollectableState.csDestroyed);
        }

        collectIteration = rdr.getBytes(collectIteration, off, F.sizeof(collectIteration));

    }

    public void saveToData(NSMutableData savg) {
        super.saveToData(savg);

        // This presence flag comes before the body, so loadFromData knows whether body data
        // follows.
        savg.appendBool(body != null);

        if (body != null)
            Box2DStreamer.saveBody(body, savg, true, true);

        savg.appendBytes(isOnTheFly, F.sizeof(isOnTheFly));
        savg.appendBytes(state.getValue(), F.sizeof(state));
        savg.appendBytes(collectIteration, F.sizeof(collectIteration));

    }

    public void postSaveToData(NSMutableData savg) {
    }


    public Body body;
    public float collectIteration;//для анимации подбирания
    public boolean isOnTheFly;//если создан на лету
    /**
     * Holds the enum's first item until postLoad or loadFromData sets a real state.
     */
    public Core.CollectableState state = Core.CollectableState.getItem(0);
}
