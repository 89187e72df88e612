/*
 * Builds and manages a breakable link between two linked scene objects. postLoad splits the
 * distance between them into segments sized by getSegmentSize, and creates one static Box2D
 * rectangle covering the whole link. wasHit tracks three stages: 0 while intact and drawn, 1 after
 * brickWasHit has spawned particles and played a sound, and 2 after the next iterateByDelta has
 * removed the body. Only wasHit is saved. loadFromData rebuilds the geometry from the linked
 * objects when the link is intact, or removes the body when it was already hit.
 */
package com.mitavan.grakk.breckbriekir.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.mitavan.grakk.breckbriekir.game.core.Core;
import com.mitavan.grakk.breckbriekir.game.core.GameObject;
import com.mitavan.grakk.breckbriekir.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.scene.SceneObject;
import com.evvitro.games.lib.scene.SceneObjectLink;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BrickLink
        extends SceneObjectLink
        implements GameObject {

    // Bind matrix to avoid allocations
    private static GLKMatrix4 bindMatrix = new GLKMatrix4();

    /**
     * Number of segments and their scene-unit positions, interpolated from object1 toward object2.
     */
    public int segmentCount;
    public FloatPoint[] segmentPositions;

    /**
     * Body centre, kept after destroy so that worldPosition can still answer.
     */
    public Vector2 position;
    public Body body;

    /**
     * 0 means intact, 1 means hit and waiting for body removal, 2 means the body has been removed.
     */
    public int wasHit;

    public BrickLink () {
    }

    @Override
    public BrickLink initFromData (NSData data, IntRef offset, LevelInst levelInst) {
        super.initFromData(data, offset, levelInst.scenes.objectLinkTemplatesByIndex.objectAtIndexFromData(data, offset), levelInst);
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();

        // Endpoints are read from the two linked objects in scene units.
        Vector2 pos1 = new Vector2(((SceneObject)object1).position.x, ((SceneObject)object1).position.y);
        Vector2 pos2 = new Vector2(((SceneObject)object2).position.x, ((SceneObject)object2).position.y);

        // reset segments
        segmentCount = (int)(M.roundf(M.hypotf(pos2.x-pos1.x, pos2.y-pos1.y)) / getSegmentSize().x);
        segmentPositions = new FloatPoint[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            // Segment i sits at fraction i/segmentCount, so 5 segments sit at 0, 0.2, 0.4, 0.6 and
            // 0.8; none lands on object2.
            segmentPositions[i] = Util.FloatPointLerpNew(Util.FloatPointMakeNew(pos1.x, pos1.y), Util.FloatPointMakeNew(pos2.x, pos2.y), (((float)i) / segmentCount));
        }

        pos1.scl(Core.worldScale);
        pos2.scl(Core.worldScale);

        // The body is centred at the world-unit midpoint, and the endpoints become offsets from
        // it, because polygon vertices are local to the body.
        Vector2 position = new Vector2((pos1.x+pos2.x)*0.5f, (pos1.y+pos2.y)*0.5f);
        Vector2 vec = pos2.cpy().sub(pos1);
        pos1.sub(position);
        pos2.sub(position);
        // vec now points along the link with length segmentSize.y × worldScale. Its perpendicular
        // (vec.y, −vec.x) offsets each end to either side.
        vec.scl(getSegmentSize().y * Core.worldScale / vec.len());

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        bodyDef.position.set(position);

        body = levelInst().world.createBody(bodyDef);
        body.setUserData(this);

        // Rectangle around the centre line with each side offset by that length. For example, ends
        // at (−5, 0) and (5, 0) with length 1 give (−5, −1), (5, −1), (5, 1), (−5, 1).
        Vector2[] vertices = new Vector2[] {
                new Vector2(pos1.x+vec.y, pos1.y-vec.x),
                new Vector2(pos2.x+vec.y, pos2.y-vec.x),
                new Vector2(pos2.x-vec.y, pos2.y+vec.x),
                new Vector2(pos1.x-vec.y, pos1.y+vec.x)
        };

        PolygonShape ps = new PolygonShape();
        FixtureDef fixtureDef = new FixtureDef();
        ps.set(vertices);
        fixtureDef.shape =  ps;
        fixtureDef.density = 0.5f;
        fixtureDef.restitution = 0.0f;
        fixtureDef.friction = 1.0f;
        fixtureDef.filter.categoryBits = 2;
        fixtureDef.filter.maskBits = 60;

        body.createFixture(fixtureDef).setUserData(this);
        // Box2D copies the shape into the fixture, so the PolygonShape can be disposed right away.
        ps.dispose();

        // A fresh load starts intact.
        wasHit = 0;
    }

    @Override
    public void destroy() {
        if (body != null) {
            // The position is copied so the stored value stays valid after the body is gone.
            position = body.getPosition().cpy();
            levelInst().world.destroyBody(body);
            body = null;
        }
    }

    public LevelInst levelInst() {
        return (LevelInst)scene;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isReactive() {
        return true;
    }

    @Override
    public Vector2 worldPosition(Vector2 dst) {
        // Uses the live body when one exists, otherwise the centre saved by destroy.
        return body != null ? dst.set(body.getPosition()) : dst.set(position);
    }

    @Override
    public Core.SaveType saveType() {
        // Links are always saved as static, whether intact or hit.
        return Core.SaveType.stStatic;
    }

    @Override
    public Body getBody() {
        return body;
    }

    /**
     * The base returns zero vectors. Both segmentCount and the body's thickness are derived from
     * getSegmentSize.
     */
    public FloatPoint getSegmentVector() {
        return Util.FloatPointZero();
    }

    public FloatPoint getSegmentSize() {
        return Util.FloatPointZero();
    }

    public void brickWasHit() {
        // Runs only once. The first hit spawns the template's first emitter at every segment
        // except index 0 and plays the destroy sound; later calls do nothing.
        if (wasHit == 0) {
            for (int i = 1; i < segmentCount; i++) {
                levelInst().particleSystem.addEmitterInstWithEmitter (objectLinkTemplate.emitterBundle.emitters.get(0), 0, segmentPositions[i], true, true);
            }
            wasHit = 1;

            levelInst().playSound("ChainLink-Destroy");
        }
    }

    @Override
    public boolean iterateByDelta (float delta) {
        if (wasHit == 1) {
            // The body is removed on the tick after the hit rather than inside brickWasHit. Moving
            // to state 2 stops the removal from repeating.
            destroy();
            wasHit = 2;
        }
        return false;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        if (wasHit == 0) {
            // Segments from index 1 onward are drawn: frame 0 for i == 1, frame 2 for the last
            // segment, and frame 1 in between. So 5 segments use frames 0, 1, 1, 2 for i = 1..4,
            // and with only 2 segments, i = 1 takes frame 0.
            for (int i = 1; i < segmentCount; i++) {
                levelInst().glUtil.bind2DMatrix (GLUtil.GLKMatrix4Translate2(bindMatrix, matrix, segmentPositions[i]));
                frameGroupInst.frameGroup.frames.get(i==1?0:i==(segmentCount-1)?2:1).draw();
            }
        }
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
    }

    @Override
    public void loadFromData(NSData data, IntRef offset) {
        super.loadFromData(data, offset);

        // wasHit is read after the superclass fields, matching the order saveToData writes them.
        wasHit = data.getBytes(wasHit, offset, F.sizeof(wasHit));
        // For an intact link with no body, the geometry is rebuilt the same way postLoad does it,
        // but wasHit is not reset.
        if (wasHit == 0 && body == null) {
            Vector2 pos1 = new Vector2(((SceneObject)object1).position.x, ((SceneObject)object1).position.y);
            Vector2 pos2 = new Vector2(((SceneObject)object2).position.x, ((SceneObject)object2).position.y);

            // reset segments
            segmentCount = (int)(M.roundf(M.hypotf(pos2.x-pos1.x, pos2.y-pos1.y)) / getSegmentSize().x);
            segmentPositions = new FloatPoint[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentPositions[i] = Util.FloatPointLerpNew(Util.FloatPointMakeNew(pos1.x, pos1.y), Util.FloatPointMakeNew(pos2.x, pos2.y), (((float)i) / segmentCount));
            }

            pos1.scl(Core.worldScale);
            pos2.scl(Core.worldScale);

            Vector2 position = new Vector2((pos1.x+pos2.x)*0.5f, (pos1.y+pos2.y)*0.5f);
            Vector2 vec = pos2.cpy().sub(pos1);
            pos1.sub(position);
            pos2.sub(position);
            vec.scl(getSegmentSize().y * Core.worldScale / vec.len());

            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.StaticBody;
            bodyDef.position.set(position);

            body = levelInst().world.createBody(bodyDef);
            body.setUserData(this);

            Vector2[] vertices = new Vector2[] {
                    new Vector2(pos1.x+vec.y, pos1.y-vec.x),
                    new Vector2(pos2.x+vec.y, pos2.y-vec.x),
                    new Vector2(pos2.x-vec.y, pos2.y+vec.x),
                    new Vector2(pos1.x-vec.y, pos1.y+vec.x)
            };

            PolygonShape ps = new PolygonShape();
            FixtureDef fixtureDef = new FixtureDef();
            ps.set(vertices);
            fixtureDef.shape =  ps;
            fixtureDef.density = 0.5f;
            fixtureDef.restitution = 0.0f;
            fixtureDef.friction = 1.0f;
            fixtureDef.filter.categoryBits = 2;
            fixtureDef.filter.maskBits = 60;

            body.createFixture(fixtureDef).setUserData(this);
            ps.dispose();
        } else if (wasHit != 0 && body != null) {
            destroy();
        }
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);

        // Only the hit state is saved; the geometry and body are derived from the linked objects
        // on load.
        data.appendBytes(wasHit, F.sizeof(wasHit));
    }

    @Override
    public void postSaveToData(NSMutableData data) {
    }

}
