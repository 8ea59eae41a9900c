/*
 * Counts up from 1000 in an AtomicInteger, so the first code is 1001 and concurrent callers get
 * distinct codes.
 */
package com.evretec.slapping.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one not handed out before in this process.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
