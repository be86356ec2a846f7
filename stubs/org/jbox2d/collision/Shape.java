// Stand-in for JBox2D 2.0's Shape, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
// Each Shape is one dyn4j BodyFixture; its filter data is read afresh on every collision test.
package org.jbox2d.collision;

import org.dyn4j.collision.Filter;
import org.dyn4j.dynamics.BodyFixture;
import org.jbox2d.dynamics.Body;

public class Shape implements Filter {
	private final Body body;
	private final Shape next;
	private final FilterData filter = new FilterData();
	private Object userData;

	public Shape(Body body, ShapeDef def, Shape next, BodyFixture fixture) {
		this.body = body;
		this.next = next;
		filter.categoryBits = def.filter.categoryBits;
		filter.maskBits = def.filter.maskBits;
		filter.groupIndex = def.filter.groupIndex;
		fixture.setDensity(def.density);
		fixture.setFriction(def.friction);
		fixture.setRestitution(def.restitution);
		fixture.setSensor(def.isSensor);
		fixture.setUserData(this);
		fixture.setFilter(this);
	}

	public boolean isAllowed(Filter other) {
		return !(other instanceof Shape) || filter.collidesWith(((Shape) other).filter);
	}

	public Body getBody() {
		return body;
	}

	public Shape getNext() {
		return next;
	}

	public FilterData getFilterData() {
		return filter;
	}

	/**
	 * Starts null: this stub's ShapeDef has no userData, unlike JBox2D's, which the shape copies.
	 */
	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
}
