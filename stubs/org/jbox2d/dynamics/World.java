// Stand-in for JBox2D 2.0's World, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
// Every body, joint, step, contact and query goes through one dyn4j World; the world's AABB is not enforced.
package org.jbox2d.dynamics;

import java.util.ArrayList;
import java.util.List;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.contact.Contact;
import org.dyn4j.dynamics.contact.SolvedContact;
import org.dyn4j.world.ContactCollisionData;
import org.dyn4j.world.DetectFilter;
import org.dyn4j.world.listener.ContactListenerAdapter;
import org.dyn4j.world.result.DetectResult;
import org.jbox2d.collision.AABB;
import org.jbox2d.collision.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.contacts.ContactPoint;
import org.jbox2d.dynamics.contacts.ContactResult;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.JointDef;

public class World {
	private final org.dyn4j.world.World<org.dyn4j.dynamics.Body> world = new org.dyn4j.world.World<>();

	public World(AABB worldAABB, Vec2 gravity, boolean doSleep) {
		// The AABB is ignored, so bodies that leave it keep moving, where JBox2D 2.0 freezes them.
		world.setGravity(gravity.x, gravity.y);
		world.getSettings().setAtRestDetectionEnabled(doSleep);
	}

	public Body createBody(BodyDef def) {
		Body body = new Body(def);
		world.addBody(body.body);
		return body;
	}

	/** Removes the body with its shapes and joints. */
	public void destroyBody(Body body) {
		world.removeBody(body.body);
	}

	public Joint createJoint(JointDef def) {
		Joint joint = def.create();
		world.addJoint(joint.joint);
		return joint;
	}

	public void destroyJoint(Joint joint) {
		world.removeJoint(joint.joint);
	}

	public void setContactListener(ContactListener listener) {
		// Replaces the earlier listener, as JBox2D holds only one.
		world.removeAllContactListeners();
		world.addContactListener(new ContactListenerAdapter<org.dyn4j.dynamics.Body>() {
			public void begin(ContactCollisionData<org.dyn4j.dynamics.Body> data, Contact contact) {
				listener.add(new ContactPoint(data, contact));
			}

			public void persist(ContactCollisionData<org.dyn4j.dynamics.Body> data, Contact old, Contact contact) {
				listener.persist(new ContactPoint(data, contact));
			}

			public void end(ContactCollisionData<org.dyn4j.dynamics.Body> data, Contact contact) {
				listener.remove(new ContactPoint(data, contact));
			}

			public void postSolve(ContactCollisionData<org.dyn4j.dynamics.Body> data, SolvedContact contact) {
				listener.result(new ContactResult(data, contact));
			}
		});
	}

	/** Advances the world by dt seconds, with that many velocity and position solver iterations. */
	public void step(float dt, int iterations) {
		// JBox2D reads joint fields such as m_length directly; here they reach dyn4j only in this
		// loop, so a change shows from the next step.
		for (org.dyn4j.dynamics.joint.Joint<org.dyn4j.dynamics.Body> joint : world.getJoints())
			((Joint) joint.getUserData()).beforeStep();
		world.getSettings().setVelocityConstraintSolverIterations(iterations);
		world.getSettings().setPositionConstraintSolverIterations(iterations);
		world.step(1, dt);
	}

	/** Up to maxCount shapes whose bounding boxes overlap the box. */
	public Shape[] query(AABB aabb, int maxCount) {
		org.dyn4j.geometry.AABB box = new org.dyn4j.geometry.AABB(aabb.lowerBound.x, aabb.lowerBound.y, aabb.upperBound.x, aabb.upperBound.y);
		List<Shape> shapes = new ArrayList<>();
		for (DetectResult<org.dyn4j.dynamics.Body, BodyFixture> result : world.detect(box, new DetectFilter<>(false, true, null)))
			if (shapes.size() < maxCount)
				shapes.add((Shape) result.getFixture().getUserData());
		return shapes.toArray(new Shape[0]);
	}
}
