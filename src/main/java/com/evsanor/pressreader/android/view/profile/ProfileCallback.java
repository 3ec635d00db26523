/*
 * Receives profile events: a loaded user item, and a selection of choices with an enabled flag.
 */
package com.evsanor.pressreader.android.view.profile;

import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.List;

public interface ProfileCallback {
    void onUserLoaded(MyLibraryItem userProfile);
    void onChoicesSelected(ChoiceState choiceState);


    /**
     * Immutable pair of a choice list and a flag; the list is stored as given, not copied.
     */
    class ChoiceState {

        private List<String> choices;
        private boolean enabled;

        public ChoiceState(List<String> choices, boolean enabled) {
            this.choices = choices;
            this.enabled = enabled;
        }

        public List<String> getChoices() {
            return choices;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
