// Stand-in for JBox2D 2.0's ShapeDef, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.collision;

import org.dyn4j.geometry.Convex;

/**
 * No userData field, unlike JBox2D's ShapeDef.
 */
public abstract class ShapeDef {
	public float friction = 0.2f;
	public float restitution = 0;
	public float density = 0;
	public boolean isSensor = false;
	public FilterData filter = new FilterData();

	/** The dyn4j geometry this definition describes, in the body's local frame. */
	public abstract Convex createConvex();
}
