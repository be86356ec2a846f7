// Stand-in for JBox2D 2.0's Body, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
// Each Body is one dyn4j Body; the getters hand back new vectors, so a caller's changes never move it.
package org.jbox2d.dynamics;

import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.jbox2d.collision.Shape;
import org.jbox2d.collision.ShapeDef;
import org.jbox2d.common.Vec2;

public class Body {
	public final org.dyn4j.dynamics.Body body = new org.dyn4j.dynamics.Body();
	private final boolean fixedRotation;
	private Shape shapeList;
	private Object userData;

	Body(BodyDef def) {
		body.translate(def.position.x, def.position.y);
		body.setLinearDamping(def.linearDamping);
		body.setAngularDamping(def.angularDamping);
		body.setUserData(this);
		fixedRotation = def.fixedRotation;
	}

	public static Vector2 toVector(Vec2 v) {
		return new Vector2(v.x, v.y);
	}

	public static Vec2 toVec2(Vector2 v) {
		return new Vec2((float) v.x, (float) v.y);
	}

	/** Adds a shape; as in JBox2D 2.0, the body's mass changes only at the next setMassFromShapes. */
	public Shape createShape(ShapeDef def) {
		shapeList = new Shape(this, def, shapeList, body.addFixture(def.createConvex()));
		return shapeList;
	}

	/** Sums the shapes' density × area; a body they give no mass stays static. */
	public void setMassFromShapes() {
		body.setMass(MassType.NORMAL);
		if (body.getMass().getMass() == 0)
			body.setMassType(MassType.INFINITE);
		else if (fixedRotation)
			body.setMassType(MassType.FIXED_ANGULAR_VELOCITY);
	}

	public Shape getShapeList() {
		return shapeList;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * A copy, unlike JBox2D 2.0, which hands back its own position vector.
	 */
	public Vec2 getPosition() {
		return toVec2(body.getTransform().getTranslation());
	}

	public float getAngle() {
		return (float) body.getTransform().getRotationAngle();
	}

	public Vec2 getWorldCenter() {
		return toVec2(body.getWorldCenter());
	}

	public Vec2 getLocalCenter() {
		return toVec2(body.getLocalCenter());
	}

	public Vec2 getLocalPoint(Vec2 worldPoint) {
		return toVec2(body.getLocalPoint(toVector(worldPoint)));
	}

	/**
	 * Also a copy; JBox2D 2.0 returns its own velocity vector.
	 */
	public Vec2 getLinearVelocity() {
		return toVec2(body.getLinearVelocity());
	}

	public float getMass() {
		return (float) body.getMass().getMass();
	}

	public void applyForce(Vec2 force, Vec2 point) {
		body.applyForce(toVector(force), toVector(point));
	}

	public void applyImpulse(Vec2 impulse, Vec2 point) {
		body.applyImpulse(toVector(impulse), toVector(point));
	}
}
