package com.evsanor.pressreader.android.core.net;

import com.google.gson.JsonElement;
import com.evsanor.pressreader.android.opinion.Opinion;

import g.b.f0.i_2;

public final class OpinionApplyFunction implements i_2 {
    public final Opinion opinion;

    public OpinionApplyFunction(Opinion opinion) {
        this.opinion = opinion;
    }

    /**
     * The input must be a JsonElement or the cast throws ClassCastException. The held opinion
     * itself is returned.
     */
    @Override
    public final Object apply(Object obj) {
        Opinion opinion = this.opinion;
        OpinionApi.access$2900(opinion, (JsonElement) obj);
        return opinion;
    }
}
