package com.evsanor.pressreader.android.settings;

/**
 * Posted on the RxBus when the onboarding state is reset from the debug screen: 0 after a full
 * reset, 2 after a reset to skipped.
 */
public class OnboardingStateEvent {
    private final int state;

    public OnboardingStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
