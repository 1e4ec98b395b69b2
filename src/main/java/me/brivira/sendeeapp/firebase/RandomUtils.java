package me.brivira.sendeeapp.firebase;

import java.util.Random;

public class RandomUtils {

    private static final Random random = new Random();

    /**
     * A random int from 0 (inclusive) to bound (exclusive).
     */
    public static int getRandom(int bound) {
        return random.nextInt(bound);
    }
}
