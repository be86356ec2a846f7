// Stand-in for JBox2D 2.0's RevoluteJointDef, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics.joints;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

/**
 * No initialize, limits or motor, unlike JBox2D's RevoluteJointDef.
 */
public class RevoluteJointDef extends JointDef {
	public Vec2 localAnchor1 = new Vec2();
	public Vec2 localAnchor2 = new Vec2();

	/** Pins body2's localAnchor2 to body1's localAnchor1. */
	public Joint create() {
		Vec2 pin = localAnchor2;
		return new Joint(new org.dyn4j.dynamics.joint.RevoluteJoint<org.dyn4j.dynamics.Body>(
				body1.body, body2.body, body1.body.getWorldPoint(Body.toVector(localAnchor1))) {
			{
				localAnchor2.set(pin.x, pin.y);
			}
		});
	}
}
