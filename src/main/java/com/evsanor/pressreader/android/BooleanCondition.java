/*
 * Single-method callback that answers a yes-or-no check when asked.
 */
package com.evsanor.pressreader.android;

public interface BooleanCondition {

    boolean check();

}
