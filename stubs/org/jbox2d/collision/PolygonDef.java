// Stand-in for JBox2D 2.0's PolygonDef, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.collision;

import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;

public class PolygonDef extends ShapeDef {
	private float halfWidth, halfHeight;

	public void setAsBox(float halfWidth, float halfHeight) {
		this.halfWidth = halfWidth;
		this.halfHeight = halfHeight;
	}

	public Convex createConvex() {
		// Only a centred box; JBox2D's vertex list and other setAsBox forms are absent.
		return Geometry.createRectangle(halfWidth * 2, halfHeight * 2);
	}
}
