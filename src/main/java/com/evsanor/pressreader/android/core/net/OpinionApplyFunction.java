/*
 * RxJava mapping step that writes follow state from a JSON response into a fixed Opinion through
 * OpinionApi.applyFollowState and emits that same, now changed, Opinion.
 */
package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.opinion.Opinion;

import io.reactivex.functions.Function;

public final class OpinionApplyFunction implements Function {
    public final Opinion opinion;

    public OpinionApplyFunction(Opinion opinion) {
        this.opinion = opinion;
    }

    @Override
    public final Object apply(Object json) {
        OpinionApi.applyFollowState(opinion, (JsonElement) json);
        return opinion;
    }
}
