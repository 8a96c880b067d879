package com.mivorio.dev391844.app447748;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new number on each call, for PendingIntent request codes. */
public class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
