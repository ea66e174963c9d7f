package io.raindrop.raindropio;

import java.util.Comparator;

/**
 * Orders groups by their sort value, lowest first.
 */
public class GroupsSorter implements Comparator<Group> {
    @Override
    public int compare(Group a, Group b) {
        return Integer.compare(a.sort, b.sort);
    }
}
