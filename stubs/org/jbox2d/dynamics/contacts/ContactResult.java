// Stand-in for JBox2D 2.0's ContactResult, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics.contacts;

import org.dyn4j.dynamics.contact.SolvedContact;
import org.dyn4j.world.ContactCollisionData;

/**
 * Only normalImpulse besides the point; JBox2D's normal and tangentImpulse are missing.
 */
public class ContactResult extends ContactPoint {
	/** The impulse the solver applied along the contact normal in this step. */
	public float normalImpulse;

	public ContactResult(ContactCollisionData<org.dyn4j.dynamics.Body> data, SolvedContact contact) {
		super(data, contact);
		normalImpulse = (float) contact.getNormalImpulse();
	}
}
