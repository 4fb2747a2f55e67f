package com.bradetia.mikumikuar.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListUtils {
    /**
     * A new modifiable list holding item count times, e.g. ("a", 3) gives [a, a, a].
     */
    public static <T> List<T> newSameItemList(T item, int count) {
        return new ArrayList<>(Collections.nCopies(count, item));
    }

    private ListUtils() {}
}
