// Stand-in for JBox2D 2.0's Joint, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics.joints;

public class Joint {
	public final org.dyn4j.dynamics.joint.Joint<org.dyn4j.dynamics.Body> joint;

	public Joint(org.dyn4j.dynamics.joint.Joint<org.dyn4j.dynamics.Body> joint) {
		this.joint = joint;
		joint.setUserData(this);
	}

	/** Hands the joint's public fields to dyn4j before each world step. */
	public void beforeStep() {
	}
}
