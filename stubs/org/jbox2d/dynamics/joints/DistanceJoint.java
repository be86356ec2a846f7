// Stand-in for JBox2D 2.0's DistanceJoint, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics.joints;

public class DistanceJoint extends Joint {
	/** The rest length; a change takes effect at the next step. */
	public float m_length;
	private final org.dyn4j.dynamics.joint.DistanceJoint<org.dyn4j.dynamics.Body> distanceJoint;

	public DistanceJoint(org.dyn4j.dynamics.joint.DistanceJoint<org.dyn4j.dynamics.Body> joint) {
		super(joint);
		distanceJoint = joint;
		m_length = (float) joint.getRestDistance();
	}

	public void beforeStep() {
		distanceJoint.setRestDistance(m_length);
	}
}
