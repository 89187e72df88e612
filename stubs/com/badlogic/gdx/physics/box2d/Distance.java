// Stand-in for Distance of the extended gdx-box2d build (no registry serves it). The closest
// points are found by Debian's libbox2d (b2Distance) through stubs/native/box2d_ext.cpp, which
// the build compiles into the class path as libgdx-box2d-ext.so; loadNatives loads it.
package com.badlogic.gdx.physics.box2d;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Distance {
	static {
		loadNatives();
	}

	private static boolean nativesLoaded;

	/**
	 * Loads the extension's natives once per class loader. Each load works on its own copy of the
	 * library, since the JVM lets one file be bound to one class loader only.
	 */
	static synchronized void loadNatives() {
		if (nativesLoaded)
			return;
		try (InputStream in = Distance.class.getResourceAsStream("/libgdx-box2d-ext.so")) {
			if (in == null)
				throw new UnsatisfiedLinkError("libgdx-box2d-ext.so is not on the class path; the build makes it from stubs/native");
			File file = File.createTempFile("gdx-box2d-ext", ".so");
			file.deleteOnExit();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(file.getAbsolutePath());
		} catch (IOException e) {
			throw new GdxRuntimeException("Couldn't load libgdx-box2d-ext.so", e);
		}
		nativesLoaded = true;
	}

	/** Shared scratch for Distance and Collision, so calls must not run concurrently. */
	static final float[] verticesA = new float[16];
	static final float[] verticesB = new float[16];
	static final Vector2 vertex = new Vector2();

	/**
	 * Writes the vertices of the shape's child into the array (x, y pairs, in the shape's frame) and
	 * returns their count: one for a circle, two for an edge or a chain's child, all of a polygon.
	 */
	static int proxyVertices(Shape shape, int index, float[] vertices) {
		int count;
		switch (shape.getType()) {
		case Circle:
			vertex.set(((CircleShape) shape).getPosition());
			vertices[0] = vertex.x;
			vertices[1] = vertex.y;
			return 1;
		case Edge:
			((EdgeShape) shape).getVertex1(vertex);
			vertices[0] = vertex.x;
			vertices[1] = vertex.y;
			((EdgeShape) shape).getVertex2(vertex);
			vertices[2] = vertex.x;
			vertices[3] = vertex.y;
			return 2;
		case Chain:
			ChainShape chain = (ChainShape) shape;
			for (int i = 0; i < 2; i++) {
				chain.getVertex(index + i, vertex);
				vertices[2 * i] = vertex.x;
				vertices[2 * i + 1] = vertex.y;
			}
			return 2;
		default:
			PolygonShape polygon = (PolygonShape) shape;
			count = polygon.getVertexCount();
			for (int i = 0; i < count; i++) {
				polygon.getVertex(i, vertex);
				vertices[2 * i] = vertex.x;
				vertices[2 * i + 1] = vertex.y;
			}
			return count;
		}
	}

	/**
	 * Fills the output with the closest points of the two proxies in world coordinates, their
	 * distance (0 when they overlap) and the GJK iterations used.
	 */
	public static void distance(DistanceOutput output, DistanceInput input) {
		int countA = proxyVertices(input.proxyShapeA, input.proxyIndexA, verticesA);
		int countB = proxyVertices(input.proxyShapeB, input.proxyIndexB, verticesB);
		jniDistance(output.addr, verticesA, countA, input.proxyShapeA.getRadius(), input.transformA.vals,
				verticesB, countB, input.proxyShapeB.getRadius(), input.transformB.vals, input.useRadii);
	}

	private static native void jniDistance(long output, float[] verticesA, int countA, float radiusA, float[] transformA,
			float[] verticesB, int countB, float radiusB, float[] transformB, boolean useRadii);
}
