package com.mivorio.dev378700.app439881;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so no two intents of the app
 * replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    /**
     * @return a request code not handed out before
     */
    public static int next() {
        return NEXT.getAndIncrement();
    }
}
