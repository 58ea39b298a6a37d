/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A list of objects by index that grows as it is set. */
public abstract class AbstractObjectList implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<Object> objects = new ArrayList<Object>();

    protected Object get(int index) {
        // A negative index throws here, where JFreeChart's get returns null.
        return index < objects.size() ? objects.get(index) : null;
    }

    protected void set(int index, Object object) {
        // A negative index ends in IndexOutOfBoundsException, where JFreeChart's set throws
        // IllegalArgumentException.
        while (objects.size() <= index) {
            objects.add(null);
        }
        objects.set(index, object);
    }

    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        AbstractObjectList clone = (AbstractObjectList) super.clone();
        clone.objects = (ArrayList<Object>) objects.clone();
        return clone;
    }

    public boolean equals(Object obj) {
        return obj instanceof AbstractObjectList && objects.equals(((AbstractObjectList) obj).objects);
    }

    public int hashCode() {
        return objects.hashCode();
    }

    List<Object> all() {
        return objects;
    }
}
