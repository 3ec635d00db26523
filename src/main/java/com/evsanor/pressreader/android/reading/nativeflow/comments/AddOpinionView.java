/*
 * Lets the user type an opinion, searches for matching suggested opinions while they type, and
 * posts the typed text. Edits go into inputSubject, which is debounced by 500 ms and, once a
 * handler is set, triggers loadOpinions. Results fill a SuggestedOpinionsAdapter that shares the
 * same handler. Detaching clears all subscriptions and drops the handler, and reattaching rebuilds
 * the input stream, so setHandler must be called again after a detach.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.net.OpinionApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.model.OpinionsInfo;
import com.evsanor.pressreader.android.reading.nativeflow.views.collections.SuggestedOpinionsAdapter;
import com.evsanor.pressreader.android.util.Values;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.PublishProcessor;

import java.util.concurrent.TimeUnit;

public class AddOpinionView extends FrameLayout {

    private EditText input;
    private TextView counter;
    private View loadingView;
    private RecyclerView list;
    private SuggestedOpinionsAdapter adapter;

    private Handler handler;
    /**
     * Sets only the counter's baseline; the input is not cut, so 125 characters show -5.
     */
    private int maxLength = 120;

    private CompositeDisposable disposables = new CompositeDisposable();

    private final PublishProcessor<String> inputSubject = PublishProcessor.create();
    private Disposable inputDisposable;

    @SuppressLint("SetTextI18n")
    public AddOpinionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(ResIdsMain.add_opinion_view, this);

        input = findViewById(ViewIds.opinion_input);
        loadingView = findViewById(ViewIds.opinions_loading);
        list = findViewById(ViewIds.opinions_list);
        list.setLayoutManager(new LinearLayoutManager(context));

        counter = findViewById(ViewIds.opinion_counter);

        subscribeInput();

        // Shows 120 before any typing. afterTextChanged then keeps it at 120 minus the length, so
        // 30 characters show 90.
        counter.setText(Integer.toString(maxLength));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke is pushed, and the debounce in subscribeInput decides which ones
                // lead to a search.
                inputSubject.onNext(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                counter.setText(Integer.toString(maxLength - s.length()));
                if(handler != null){
                    // Sends 200002 for text and 200003 for an empty field, as long as a handler is
                    // set.
                    handler.sendEmptyMessage(s.length()>0 ? 200002 : 200003);
                }
            }
        });
    }

    private void onPostSuccess(Opinion opinion){
        handler.sendEmptyMessage(200005);
        // After 200005, the posted Opinion reaches the host as obj of a 100006 message.
        handler.sendMessage(handler.obtainMessage(100006, opinion));
    }

    private void onPostError(Throwable error){
        error.printStackTrace();
        handler.sendEmptyMessage(200005);
        Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    private void showLoading(){
        loadingView.setVisibility(VISIBLE);
    }

    /**
     * The adapter is created once, with the first result and the current handler, and that also
     * shows the list. Later results replace its model and redraw it.
     */
    private void showOpinions(OpinionsInfo result){
        loadingView.setVisibility(GONE);

        if(adapter == null){
            adapter = new SuggestedOpinionsAdapter(result, handler);
            list.setAdapter(adapter);
            list.setVisibility(VISIBLE);
        }else{
            adapter.setModel(result);
            adapter.notifyDataSetChanged();
        }
    }

    private void onLoadError(Throwable error){
        Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * The debounced string is unused, because loadOpinions reads the field again. Without a
     * handler no search is made, because loadOpinions posts through it.
     */
    private void onInputDebounced(String result) {
        if(handler != null){
            loadOpinions();
        }
    }

    private void subscribeInput(){
        // onBackpressureLatest keeps only the newest text if downstream lags. debounce then emits
        // only after 500 ms without a new value, so typing "abc" quickly makes one search.
        inputDisposable = inputSubject.onBackpressureLatest().debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(this::onInputDebounced);
        disposables.add(inputDisposable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // disposables.clear on detach also disposes inputDisposable, so this rebuilds the stream
        // after a reattach. On the first attach, the stream from the constructor is still live.
        if(inputDisposable == null || inputDisposable.isDisposed()){
            subscribeInput();
        }
    }

    public void postOpinion(String opinion){
        // Sends 200004, then posts the field's text together with the given string. Success and
        // failure both end with 200005.
        handler.sendEmptyMessage(200004);
        disposables.add(OpinionApi.postComment(input.getText().toString(), opinion)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPostSuccess, this::onPostError));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void loadOpinions(){
        // Posting through the handler queues the spinner on the handler's thread instead of
        // showing it immediately.
        handler.post(this::showLoading);
        disposables.add(OpinionApi.searchSuggested(input.getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showOpinions, this::onLoadError));
    }

    public boolean hasText() {
        return !Values.isEmpty(input.getText().toString());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        InputMethodManager imm = (InputMethodManager) AppContainer.peekInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        // clear, unlike dispose, leaves the composite usable, so subscriptions added after a
        // reattach still work. Nulling the handler stops debounced searches until setHandler is
        // called again.
        disposables.clear();
        handler = null;
    }
}
