/*
 * Compares two keys by looking both up in the counter's shared counts map. Each key must have an
 * entry there, or unboxing its missing count throws.
 */
package com.zaltetro.lib;

import java.util.Comparator;

// Orders keys by descending count.
class CountComparator implements Comparator {

    final FrequencyCounter counter;

    CountComparator(FrequencyCounter frequencyCounter) {
        counter = frequencyCounter;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Example: counts 5 and 2 give -1, so the first key sorts earlier. Counts 2 and 5 give 1,
        // and equal counts give 0.
        if (((Integer) counter.counts.get(o1)).intValue() < ((Integer) counter.counts.get(o2)).intValue())
            return 1;
        if (counter.counts.get(o1).equals(counter.counts.get(o2)))
            return 0;
        return -1;
    }
}
