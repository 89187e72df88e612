/*
 * Holds collision outlines as a list of polygons read from binary data and turns them into Box2D
 * fixtures on a body. Each addFixturesForObject overload builds one FixtureDef around a single
 * PolygonShape. For every polygon it calls the matching addShapeAtIndex to fill that shape with
 * transformed vertices, then creates a fixture tagged with the given object. The overloads differ
 * only in the transform: per-axis or uniform scale plus offset, optionally rotated about a center.
 * The rotating variants share two static scratch points.
 */
package com.evvitro.games.lib.texture;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.util.FloatPoint;

public class Shape {
    /**
     * Vertex count of each polygon, parallel to polygons.
     */
    public int[] polygonCount;
    public int polygonListCount;
    public FloatPoint[][] polygons;
    
    /**
     * Data layout: the polygon count as an int, then every polygon's vertex count as one block of
     * ints, then every polygon's points in order.
     */
    public Shape(final NSData data, final IntRef index) {
        polygonListCount = data.getInt(index);
        polygons = new FloatPoint[polygonListCount][];
        polygonCount = new int[polygonListCount];
        data.getBytes(polygonCount, index);
        for (int i = 0; i < polygonListCount; ++i) {
            polygons[i] = new FloatPoint[polygonCount[i]];
            for (int j = 0; j < polygons[i].length; j++) {
                polygons[i][j] = FloatPoint.fromData(data, index);
            }
        }
    }
    
    public void dealloc() {
    }
    
    /**
     * Scratch points shared by all Shape instances; the rotating addShapeAtIndex overloads
     * overwrite them on every call, so those calls must not overlap.
     */
    static FloatPoint tmp1FP_addShapeAtIndex = new FloatPoint();
    static FloatPoint tmp2FP_addShapeAtIndex = new FloatPoint();
    
    /**
     * Scales each stored vertex per axis, then adds offset, and replaces the shape's vertices with
     * the result: vertex (2, -1) with scale (3, 2) and offset (10, 5) becomes (16, 3).
     */
    public void addShapeAtIndex(final int index, final FloatPoint offset, final FloatPoint scale, final PolygonShape shape) {
        final Vector2[] polygon = U.createVector2Array(polygonCount[index], true);
        for (int i = 0; i < polygonCount[index]; ++i) {
            polygon[i].x = offset.x + polygons[index][i].x * scale.x;
            polygon[i].y = offset.y + polygons[index][i].y * scale.y;
        }
        shape.set(polygon);
        F.free(polygon);
    }
    
    /**
     * Creates one fixture per polygon, all with the same material and filter settings and with
     * object as user data, so that contacts can be traced back to it. Box2D copies the shape into
     * each fixture, which lets the one PolygonShape be refilled per polygon and disposed at the
     * end. With no polygons, no fixture is added.
     */
    public void addFixturesForObject(final Object object, final FloatPoint offset, final FloatPoint scale, final Body body, final float density, final float elasticity, final float friction, final short categoryBits, final short maskBits, final boolean isSensor) {
        final PolygonShape shape = new PolygonShape();
        final FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = density;
        fixtureDef.restitution = elasticity;
        fixtureDef.friction = friction;
        fixtureDef.filter.categoryBits = categoryBits;
        fixtureDef.filter.maskBits = maskBits;
        fixtureDef.isSensor = isSensor;
        for (int i = 0; i < polygonListCount; ++i) {
            addShapeAtIndex(i, offset, scale, shape);
            body.createFixture(fixtureDef).setUserData(object);
        }
        shape.dispose();
    }
    
    /**
     * Same transform as the per-axis version, with one factor applied to both axes.
     */
    public void addShapeAtIndex(final int index, final FloatPoint offset, final float scale, final PolygonShape shape) {
        final Vector2[] polygon = U.createVector2Array(polygonCount[index], true);
        for (int i = 0; i < polygonCount[index]; ++i) {
            polygon[i].x = offset.x + polygons[index][i].x * scale;
            polygon[i].y = offset.y + polygons[index][i].y * scale;
        }
        shape.set(polygon);
        F.free(polygon);
    }
    
    /**
     * Uniform-scale counterpart of the per-axis overload; it shares the same one-shape-per-polygon
     * loop.
     */
    public void addFixturesForObject(final Object object, final FloatPoint offset, final float scale, final Body body, final float density, final float elasticity, final float friction, final short categoryBits, final short maskBits, final boolean isSensor) {
        final PolygonShape shape = new PolygonShape();
        final FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = density;
        fixtureDef.restitution = elasticity;
        fixtureDef.friction = friction;
        fixtureDef.filter.categoryBits = categoryBits;
        fixtureDef.filter.maskBits = maskBits;
        fixtureDef.isSensor = isSensor;
        for (int i = 0; i < polygonListCount; ++i) {
            addShapeAtIndex(i, offset, scale, shape);
            body.createFixture(fixtureDef).setUserData(object);
        }
        shape.dispose();
    }
    
    /**
     * Rotation happens about center in scaled coordinates. With cos 0 and sin 1, a scaled vertex
     * (3, 0), center (1, 0) and zero offset give p = (2, 0), which rotates to (0, 2) and is placed
     * at (1, 2).
     */
    public void addShapeAtIndex(final int index, final FloatPoint offset, final FloatPoint scale, final float rotation, final FloatPoint center, final PolygonShape shape) {
        final Vector2[] polygon = U.createVector2Array(polygonCount[index], true);
        // Cosine and sine are computed once and reused for every vertex of the polygon.
        final FloatPoint r = tmp1FP_addShapeAtIndex.set(M.cosf(rotation), M.sinf(rotation));
        // rotate each point around center, then move it by offset + center
        final float offsetX = offset.x + center.x;
        final float offsetY = offset.y + center.y;
        for (int i = 0; i < polygonCount[index]; ++i) {
            // Scaled vertex relative to center; the next two lines apply the standard 2D rotation
            // matrix built from r.
            final FloatPoint p = tmp2FP_addShapeAtIndex.set(polygons[index][i].x * scale.x - center.x, polygons[index][i].y * scale.y - center.y);
            polygon[i].x = offsetX + p.x * r.x - p.y * r.y;
            polygon[i].y = offsetY + p.x * r.y + p.y * r.x;
        }
        shape.set(polygon);
        F.free(polygon);
    }
    
    /**
     * Every polygon gets the same rotation about the same center, so the fixtures keep their
     * layout relative to each other.
     */
    public void addFixturesForObject(final Object object, final FloatPoint offset, final FloatPoint scale, final float rotation, final FloatPoint center, final Body body, final float density, final float elasticity, final float friction, final short categoryBits, final short maskBits, final boolean isSensor) {
        final PolygonShape shape = new PolygonShape();
        final FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = density;
        fixtureDef.restitution = elasticity;
        fixtureDef.friction = friction;
        fixtureDef.filter.categoryBits = categoryBits;
        fixtureDef.filter.maskBits = maskBits;
        fixtureDef.isSensor = isSensor;
        for (int i = 0; i < polygonListCount; ++i) {
            addShapeAtIndex(i, offset, scale, rotation, center, shape);
            body.createFixture(fixtureDef).setUserData(object);
        }
        shape.dispose();
    }
    
    /**
     * Uniform-scale form of the rotating transform; it writes the same shared scratch points.
     */
    public void addShapeAtIndex(final int index, final FloatPoint offset, final float scale, final float rotation, final FloatPoint center, final PolygonShape shape) {
        final Vector2[] polygon = U.createVector2Array(polygonCount[index], true);
        final FloatPoint r = tmp1FP_addShapeAtIndex.set(M.cosf(rotation), M.sinf(rotation));
        final float offsetX = offset.x + center.x;
        final float offsetY = offset.y + center.y;
        for (int i = 0; i < polygonCount[index]; ++i) {
            final FloatPoint p = tmp2FP_addShapeAtIndex.set(polygons[index][i].x * scale - center.x, polygons[index][i].y * scale - center.y);
            polygon[i].x = offsetX + p.x * r.x - p.y * r.y;
            polygon[i].y = offsetY + p.x * r.y + p.y * r.x;
        }
        shape.set(polygon);
        F.free(polygon);
    }
    
    /**
     * Uniform-scale, rotating counterpart; as in the other overloads, one fixture is created per
     * polygon.
     */
    public void addFixturesForObject(final Object object, final FloatPoint offset, final float scale, final float rotation, final FloatPoint center, final Body body, final float density, final float elasticity, final float friction, final short categoryBits, final short maskBits, final boolean isSensor) {
        final PolygonShape shape = new PolygonShape();
        final FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = density;
        fixtureDef.restitution = elasticity;
        fixtureDef.friction = friction;
        fixtureDef.filter.categoryBits = categoryBits;
        fixtureDef.filter.maskBits = maskBits;
        fixtureDef.isSensor = isSensor;
        for (int i = 0; i < polygonListCount; ++i) {
            addShapeAtIndex(i, offset, scale, rotation, center, shape);
            body.createFixture(fixtureDef).setUserData(object);
        }
        shape.dispose();
    }
}
