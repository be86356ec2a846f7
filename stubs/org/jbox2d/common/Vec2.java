// Stand-in for JBox2D 2.0's Vec2, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.common;

public class Vec2 {
	public float x, y;

	public Vec2() {
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vec2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vec2 set(Vec2 v) {
		return set(v.x, v.y);
	}

	public Vec2 add(Vec2 v) {
		return new Vec2(x + v.x, y + v.y);
	}

	public Vec2 addLocal(Vec2 v) {
		return set(x + v.x, y + v.y);
	}

	public Vec2 sub(Vec2 v) {
		return new Vec2(x - v.x, y - v.y);
	}

	public Vec2 subLocal(Vec2 v) {
		return set(x - v.x, y - v.y);
	}

	public Vec2 mul(float a) {
		return new Vec2(x * a, y * a);
	}

	public Vec2 mulLocal(float a) {
		return set(x * a, y * a);
	}

	public Vec2 negate() {
		return new Vec2(-x, -y);
	}

	public float length() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Scales this vector to unit length and returns its former length; a zero vector stays as it is. */
	public float normalize() {
		float length = length();
		if (length < 1.1920929e-7f) return 0;
		mulLocal(1 / length);
		return length;
	}

	public Vec2 clone() {
		return new Vec2(x, y);
	}
}
