// Stand-in for JBox2D 2.0's CircleDef, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.collision;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;

public class CircleDef extends ShapeDef {
	public float radius = 1;

	public Convex createConvex() {
		// Centred on the body origin; JBox2D's localPosition offset is missing.
		return Geometry.createCircle(radius);
	}
}
