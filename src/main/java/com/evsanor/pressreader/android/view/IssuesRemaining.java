/*
 * Shows how many issues remain for an IssueAccessState: a singular or plural message with the
 * count filled in, and a divider coloured by whether any remain. The view inflates its layout and
 * keeps four text and divider references.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.IssueAccessState;
import com.evsanor.pressreader.android.resources.ColorRes;
import com.evsanor.pressreader.android.resources.LayoutRes;
import com.evsanor.pressreader.android.resources.StringRes;
import com.evsanor.pressreader.android.resources.ViewIds;

public class IssuesRemaining extends LinearLayout {
	private final View divider;
	private final TextView messageText;
	private final TextView detailText;
	private final TextView footerText;

	public IssuesRemaining(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(LayoutRes.issuesRemaining, this);
		divider = findViewById(ViewIds.divider);
		messageText = findViewById(ViewIds.messageText);
		detailText = findViewById(ViewIds.detailText);
		footerText = findViewById(ViewIds.footerText);
	}

	public void setRemainingIssues(final IssueAccessState state) {
		// All three texts are cleared first, so a null state leaves them blank; the divider colour
		// is then left unchanged.
		messageText.setText("");
		detailText.setText("");
		footerText.setText("");
		if (state != null) {
			int duration = state.getDuration();
			// Only a duration of exactly 1 takes the singular string; 0, negatives and larger
			// counts use the plural one.
			String msg = duration == 1 ?
					getContext().getString(StringRes.issuesRemainingOne) :
					getContext().getString(StringRes.issuesRemainingMany);
			// Only format when the text has a placeholder for the count
			int d = msg.indexOf("%d");
			if (d == -1) {
				d = msg.indexOf("%s");
			}
			if (d != -1) {
				// String.format accepts the int for either %d or %s, so a template such as "%d
				// left" with duration 3 becomes "3 left".
				msg = String.format(msg, duration);
			}
			messageText.setText(msg);
			// A positive duration gets the available colour; zero or less gets the none colour.
			if (duration > 0) {
				divider.setBackgroundColor(getContext().getResources()
						.getColor(ColorRes.issuesAvailable));
			} else {
				divider.setBackgroundColor(getContext().getResources()
						.getColor(ColorRes.issuesNone));
			}
		}
	}
}
