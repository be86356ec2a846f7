// Stand-in for JBox2D 2.0's DistanceJointDef, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics.joints;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

public class DistanceJointDef extends JointDef {
	public float frequencyHz = 0;
	public float dampingRatio = 0;
	/**
	 * Anchors are kept in world space; JBox2D's public localAnchor1, localAnchor2 and length
	 * fields are missing.
	 */
	private Vec2 anchor1, anchor2;

	/** Joins the bodies at these world points, with the distance between them as the rest length. */
	public void initialize(Body body1, Body body2, Vec2 anchor1, Vec2 anchor2) {
		this.body1 = body1;
		this.body2 = body2;
		this.anchor1 = anchor1.clone();
		this.anchor2 = anchor2.clone();
	}

	/** Rigid, or a spring of frequencyHz and dampingRatio when frequencyHz is above 0. */
	public Joint create() {
		org.dyn4j.dynamics.joint.DistanceJoint<org.dyn4j.dynamics.Body> joint = new org.dyn4j.dynamics.joint.DistanceJoint<>(
				body1.body, body2.body, Body.toVector(anchor1), Body.toVector(anchor2));
		if (frequencyHz > 0) {
			joint.setSpringEnabled(true);
			joint.setSpringFrequency(frequencyHz);
			joint.setSpringDamperEnabled(true);
			joint.setSpringDampingRatio(dampingRatio);
		}
		return new DistanceJoint(joint);
	}
}
