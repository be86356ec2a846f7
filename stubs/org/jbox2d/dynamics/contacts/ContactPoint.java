// Stand-in for JBox2D 2.0's ContactPoint, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics.contacts;

import org.dyn4j.dynamics.contact.Contact;
import org.dyn4j.world.ContactCollisionData;
import org.jbox2d.collision.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

/**
 * Only shapes and position; JBox2D's normal, separation, velocity and friction are missing.
 */
public class ContactPoint {
	public Shape shape1;
	public Shape shape2;
	public Vec2 position;

	public ContactPoint(ContactCollisionData<org.dyn4j.dynamics.Body> data, Contact contact) {
		shape1 = (Shape) data.getFixture1().getUserData();
		shape2 = (Shape) data.getFixture2().getUserData();
		position = Body.toVec2(contact.getPoint());
	}
}
