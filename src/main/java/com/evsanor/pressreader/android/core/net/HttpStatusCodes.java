/*
 * Decides whether a status code is worth retrying. Codes listed in the static set count as handled
 * and are not retried; every other non-zero code is retried.
 */
package com.evsanor.pressreader.android.core.net;

import java.util.HashSet;

public final class HttpStatusCodes {

    private static final HashSet<Integer> handledStatusCodes = new HashSet<>();

    static {
        handledStatusCodes.add(1);
        handledStatusCodes.add(2);
        handledStatusCodes.add(3);
        handledStatusCodes.add(4);
        handledStatusCodes.add(5);
        handledStatusCodes.add(6);
        handledStatusCodes.add(7);
        handledStatusCodes.add(100);
        handledStatusCodes.add(101);
        handledStatusCodes.add(200);
        handledStatusCodes.add(201);
        handledStatusCodes.add(202);
        handledStatusCodes.add(203);
        handledStatusCodes.add(204);
        handledStatusCodes.add(206);
        handledStatusCodes.add(400);
        handledStatusCodes.add(401);
        handledStatusCodes.add(401);
        handledStatusCodes.add(410);
        handledStatusCodes.add(411);
        handledStatusCodes.add(420);
        handledStatusCodes.add(421);
        handledStatusCodes.add(450);
        handledStatusCodes.add(451);
    }

    /**
     * For example, 500 gives true, 404 gives true because it is not listed, 401 gives false, and 0
     * gives false.
     */
    public static boolean isRetryable(int statusCode) {
        return statusCode != 0 && !handledStatusCodes.contains(statusCode);
    }

}
