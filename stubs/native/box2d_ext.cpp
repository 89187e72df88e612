// Stand-in for the natives of the extended gdx-box2d build (no registry serves it): those of
// DistanceOutput that LevelInst calls (new, getDistance), Distance, Collision, Contact.getManifold
// and Manifold.setLocalNormal. The geometry is handed on to Debian's libbox2d (b2Distance,
// b2TestOverlap). Shapes come in as plain vertex lists read on the Java side, so no libbox2d
// object crosses into gdx's own Box2D or back. Contact and manifold pointers do come from gdx's
// world: b2Contact up to m_manifold and b2Manifold are laid out alike in gdx's Box2D 2.3 and
// libbox2d 2.4 (manifold at 120, localNormal at 40 on 64-bit).
#include <jni.h>
#include <box2d/box2d.h>
#include <box2d/b2_distance.h>

namespace {

// Holds the libbox2d shape a vertex list stands for: one vertex is a circle, two an edge, more a
// polygon. Only what b2DistanceProxy reads is filled in.
struct ShapeStore {
	b2CircleShape circle;
	b2EdgeShape edge;
	b2PolygonShape polygon;
};

const b2Shape* makeShape(JNIEnv* env, ShapeStore& store, jfloatArray vertices, jint count, jfloat radius) {
	jfloat* v = env->GetFloatArrayElements(vertices, nullptr);
	b2Shape* shape;
	if (count == 1) {
		b2CircleShape* circle = &store.circle;
		circle->m_p.Set(v[0], v[1]);
		shape = circle;
	} else if (count == 2) {
		b2EdgeShape* edge = &store.edge;
		edge->SetTwoSided(b2Vec2(v[0], v[1]), b2Vec2(v[2], v[3]));
		shape = edge;
	} else {
		b2PolygonShape* polygon = &store.polygon;
		polygon->m_count = count;
		for (int i = 0; i < polygon->m_count; i++)
			polygon->m_vertices[i].Set(v[2 * i], v[2 * i + 1]);
		shape = polygon;
	}
	shape->m_radius = radius;
	env->ReleaseFloatArrayElements(vertices, v, JNI_ABORT);
	return shape;
}

b2Transform makeTransform(JNIEnv* env, jfloatArray vals) {
	jfloat v[4];
	env->GetFloatArrayRegion(vals, 0, 4, v);
	b2Transform xf;
	xf.p.Set(v[0], v[1]);
	xf.q.c = v[2];
	xf.q.s = v[3];
	return xf;
}

}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_badlogic_gdx_physics_box2d_DistanceOutput_newDistanceOutput(JNIEnv*, jobject) {
	return (jlong) new b2DistanceOutput();
}

JNIEXPORT jfloat JNICALL Java_com_badlogic_gdx_physics_box2d_DistanceOutput_jniGetDistance(JNIEnv*, jobject, jlong addr) {
	return ((b2DistanceOutput*) addr)->distance;
}

JNIEXPORT void JNICALL Java_com_badlogic_gdx_physics_box2d_Distance_jniDistance(JNIEnv* env, jclass, jlong output,
		jfloatArray verticesA, jint countA, jfloat radiusA, jfloatArray xfA,
		jfloatArray verticesB, jint countB, jfloat radiusB, jfloatArray xfB, jboolean useRadii) {
	ShapeStore storeA, storeB;
	b2DistanceInput input;
	input.proxyA.Set(makeShape(env, storeA, verticesA, countA, radiusA), 0);
	input.proxyB.Set(makeShape(env, storeB, verticesB, countB, radiusB), 0);
	input.transformA = makeTransform(env, xfA);
	input.transformB = makeTransform(env, xfB);
	input.useRadii = useRadii;
	b2SimplexCache cache;
	cache.count = 0;
	b2Distance((b2DistanceOutput*) output, &cache, &input);
}

JNIEXPORT jboolean JNICALL Java_com_badlogic_gdx_physics_box2d_Collision_jniTestOverlap(JNIEnv* env, jclass,
		jfloatArray verticesA, jint countA, jfloat radiusA, jfloatArray xfA,
		jfloatArray verticesB, jint countB, jfloat radiusB, jfloatArray xfB) {
	ShapeStore storeA, storeB;
	const b2Shape* shapeA = makeShape(env, storeA, verticesA, countA, radiusA);
	const b2Shape* shapeB = makeShape(env, storeB, verticesB, countB, radiusB);
	return b2TestOverlap(shapeA, 0, shapeB, 0, makeTransform(env, xfA), makeTransform(env, xfB));
}

JNIEXPORT jlong JNICALL Java_com_badlogic_gdx_physics_box2d_Contact_jniGetManifold(JNIEnv*, jobject, jlong addr) {
	return (jlong) ((b2Contact*) addr)->GetManifold();
}

JNIEXPORT void JNICALL Java_com_badlogic_gdx_physics_box2d_Manifold_jniSetLocalNormal(JNIEnv*, jobject, jlong addr, jfloat x, jfloat y) {
	((b2Manifold*) addr)->localNormal.Set(x, y);
}

}
