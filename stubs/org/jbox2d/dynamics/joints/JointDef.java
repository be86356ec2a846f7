// Stand-in for JBox2D 2.0's JointDef, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics.joints;

import org.jbox2d.dynamics.Body;

/**
 * No collideConnected or userData, unlike JBox2D's JointDef.
 */
public abstract class JointDef {
	public Body body1;
	public Body body2;

	/** The joint this definition describes, over a new dyn4j joint. */
	public abstract Joint create();
}
