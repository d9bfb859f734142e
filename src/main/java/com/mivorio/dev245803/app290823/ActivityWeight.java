/*
 * Holds an immutable record of one component, a long time and a float weight, with value equality
 * over all three fields and a readable string form.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class ActivityWeight {
    public final ComponentName component;
    public final long time;
    public final float weight;

    public ActivityWeight(ComponentName component, long time, float weight) {
        this.component = component;
        this.time = time;
        this.weight = weight;
    }

    /**
     * Builds the component from its flattened string form; the component stays null when
     * ComponentName.unflattenFromString cannot parse the string, and equals and hashCode both
     * accept that null.
     */
    public ActivityWeight(String flattenedComponent, long time, float weight) {
        this(ComponentName.unflattenFromString(flattenedComponent), time, weight);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ActivityWeight other = (ActivityWeight) obj;
        if (component == null) {
            if (other.component != null) {
                return false;
            }
        } else if (!component.equals(other.component)) {
            return false;
        }
        if (time != other.time) {
            return false;
        }
        // Weights compare by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ, which
        // matches the bits hashCode uses.
        return Float.floatToIntBits(weight) == Float
                .floatToIntBits(other.weight);
    }

    @Override
    public final int hashCode() {
        int i;
        if (component == null) {
            i = 0;
        } else {
            i = component.hashCode();
        }
        // Folds the time's high and low 32 bits together and mixes in the weight's bits, so
        // objects equal under equals always hash alike.
        return ((i + 31) * 31 + (int) (time ^ time >>> 32)) * 31
                + Float.floatToIntBits(weight);
    }

    @Override
    public final String toString() {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("[");
        stringbuilder.append("; activity:").append(component);
        stringbuilder.append("; time:").append(time);
        // BigDecimal prints the float's exact binary value, so a weight of 0.1f shows as
        // 0.100000001490116119384765625.
        stringbuilder.append("; weight:").append(new BigDecimal(weight));
        stringbuilder.append("]");
        return stringbuilder.toString();
    }
}
