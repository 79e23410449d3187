package com.mivorio.dev230101.app308857;

final class EqualsHelper {

    private EqualsHelper() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object first, Object second) {
        // The reference check covers two nulls and the same object. Otherwise first's equals
        // decides.
        return first == second || (first != null && first.equals(second));
    }
}
