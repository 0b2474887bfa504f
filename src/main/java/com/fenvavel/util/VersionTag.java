package com.fenvavel.util;

/**
 * A dotted version tag such as "1.0.2", compared number by number; a missing number counts as 0,
 * so "1.0" equals "1.0.0" and "1.0.10" is newer than "1.0.9".
 */
public class VersionTag {

    private final int[] numbers;

    public VersionTag(String tag) {
        String[] parts = tag.trim().split("\\.");
        numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
    }

    public boolean isOlderThan(VersionTag other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int mine = i < numbers.length ? numbers[i] : 0;
            int theirs = i < other.numbers.length ? other.numbers[i] : 0;
            if (mine != theirs) {
                return mine < theirs;
            }
        }
        return false;
    }
}
