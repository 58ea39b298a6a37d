/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One value for each key, in the order the keys were first given. */
public class DefaultPieDataset {
    private final Map<Comparable<?>, Double> values = new LinkedHashMap<Comparable<?>, Double>();

    public void setValue(Comparable<?> key, double value) {
        values.put(key, value);
    }

    public List<Comparable<?>> getKeys() {
        return new ArrayList<Comparable<?>>(values.keySet());
    }

    public double getValue(Comparable<?> key) {
        return values.get(key);
    }
}
