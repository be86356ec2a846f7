// Stand-in for JBox2D 2.0's FilterData, part of the small JBox2D 2.0 API in stubs/ that hands the physics to dyn4j.
package org.jbox2d.collision;

public class FilterData {
	public int categoryBits = 0x0001;
	public int maskBits = 0xFFFF;
	public int groupIndex = 0;

	/** JBox2D 2.0's rule: a shared non-zero group decides by its sign, otherwise category and mask must meet both ways. */
	public boolean collidesWith(FilterData other) {
		if (groupIndex == other.groupIndex && groupIndex != 0) return groupIndex > 0;
		return (maskBits & other.categoryBits) != 0 && (categoryBits & other.maskBits) != 0;
	}
}
