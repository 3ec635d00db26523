/*
 * Panel that inflates the create-opinion layout and, once bindListeners is called, connects its
 * add-opinion view, close button and submit button to a handler supplied by the caller. The panel
 * removes itself from the given parent either when the close button is tapped or when the
 * add-opinion view sends message code 100006.
 */
package com.evsanor.pressreader.android.opinion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.reading.nativeflow.comments.AddOpinionView;

public class CreateOpinionView extends FrameLayout {
    public CreateOpinionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResIdsMain.create_opinion, this);
    }

    public void bindListeners(final ViewGroup parent, final Handler handler) {
        final AddOpinionView addOpinionView = findViewById(ViewIds.addOpinion);

        // Each message from the add-opinion view goes to the caller's handler before the removal
        // check, so the caller sees it even when the panel then detaches.
        addOpinionView.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handler.handleMessage(msg);
                if (msg.what == 100006) {
                    parent.removeView(CreateOpinionView.this);
                }
                super.handleMessage(msg);
            }
        });
        addOpinionView.loadOpinions();

        findViewById(ViewIds.closeBtn_Pad).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.removeView(CreateOpinionView.this);
                // The caller learns of the close through message code 100007, sent after the panel
                // is already detached.
                handler.sendEmptyMessage(100007);
            }
        });

        findViewById(ViewIds.submitBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission is delegated to the add-opinion view, passing an empty string.
                addOpinionView.postOpinion("");
            }
        });
    }
}
