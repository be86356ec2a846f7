// Stand-in for JBox2D 2.0's ContactListener, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.dynamics;

import org.jbox2d.dynamics.contacts.ContactPoint;
import org.jbox2d.dynamics.contacts.ContactResult;

public interface ContactListener {
	/** Two shapes start touching at a point. */
	void add(ContactPoint point);

	/** A touching point lasts through another step. */
	void persist(ContactPoint point);

	/** A touching point ends. */
	void remove(ContactPoint point);

	/** A solid contact point was solved in this step, with the impulse applied there. */
	void result(ContactResult result);
}
