// Stand-in for JBox2D 2.0's BodyDef, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics;

import org.jbox2d.common.Vec2;

/**
 * No angle or userData, so bodies start unrotated, unlike JBox2D's BodyDef.
 */
public class BodyDef {
	public Vec2 position = new Vec2();
	public float linearDamping = 0;
	public float angularDamping = 0;
	public boolean fixedRotation = false;
}
