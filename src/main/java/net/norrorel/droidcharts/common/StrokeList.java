/*
 * Keeps per-index stroke widths as boxed Floats in the inherited object list. Equality also
 * requires the other object to be a StrokeList before deferring to the parent's comparison.
 */
package net.norrorel.droidcharts.common;

public class StrokeList extends AbstractObjectList {

	
	public Float getStroke(int index) {
		return (Float) get(index);
	}

	public void setStroke(int index, float stroke) {
		set(index, stroke);
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof StrokeList)) {
			return false;
		}
		return super.equals(obj);
	}

	public int hashCode() {
		return super.hashCode();
	}
}
