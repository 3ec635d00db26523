/*
 * Composes a comment on an article thread: the user types text, attaches images or links, and may
 * add an opinion, and the view reports its state to the host through the Handler given to
 * setHandler. Image attachments arrive through loadImage with a picked URI and are uploaded on an
 * io thread while a progress bar runs; links go through loadUrlPreview. Either path appends an
 * Artifact and a thumbnail. submitComment posts the text, opinion and attachments through
 * CommentRepository and copies the server's result into the thread. setHandler and
 * setCommentsThread must be called before the actions that send messages or read the thread.
 */
package com.evsanor.pressreader.android.reading.nativeflow.comments;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.ResIdsMain;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.net.CommentApi;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.dialogs.PinEntryDialogFactory;
import com.evsanor.pressreader.android.navigation.ScreenNavigator;
import com.evsanor.pressreader.android.opinion.Opinion;
import com.evsanor.pressreader.android.reading.nativeflow.cache.CommentRepository;
import com.evsanor.pressreader.android.reading.nativeflow.imaging.VideoInfoResolver;
import com.evsanor.pressreader.android.reading.nativeflow.model.ArticleComments;
import com.evsanor.pressreader.android.reading.nativeflow.model.Artifact;
import com.evsanor.pressreader.android.reading.nativeflow.model.Comment;
import com.evsanor.pressreader.android.util.Values;
import com.evsanor.pressreader.android.upload.multipart.MultipartUploader;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Single;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import javax.inject.Inject;

public class AddCommentView extends FrameLayout {

    private TextView input;
    private LinearLayout attachmentsLayout;
    private Handler handler;
    /**
     * Thread being commented on. It supplies the service for uploads, previews and posts and
     * receives the posted result, so it must be set before any of those run.
     */
    private ArticleComments commentsThread;
    /**
     * Attachments in display order. Each entry has a thumbnail holder in attachmentsLayout, and
     * removal drops both together.
     */
    private ArrayList<Artifact> attachments = new ArrayList<>();

    private TextView opinionText;
    private TextView opinionCount;
    /**
     * Opinion attached to the comment, or null. It is shown in opinionContainer while set.
     */
    private Opinion opinion;
    private View opinionContainer;
    /**
     * Comment the view was loaded from, or null. hasAttachmentChanges and hasOpinionChanged
     * compare against it, and it is passed to postComment.
     */
    private Comment existingDraft;
    /**
     * Set only by editComment and cleared by resetComment. It switches hasUnsavedChanges from the
     * any-content check to a diff against existingDraft.
     */
    private boolean editing;

    private CompositeDisposable disposables = new CompositeDisposable();
    private ProgressBar loadingBar;

    @Inject
    AppConfig session;

    @Inject
    CommentRepository commentsService;

    public AddCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injection has to run before session is read a few lines below.
        AppContainer.peekInstance().getAppComponent().inject(this);

        LayoutInflater.from(context).inflate(ResIdsMain.add_comment_view, this);

        View pickImageButton = findViewById(ViewIds.add_image_button);
        View insertLinkButton = findViewById(ViewIds.add_link_button);
        View opinionButton = findViewById(ViewIds.add_opinion_button);
        attachmentsLayout = findViewById(ViewIds.attachments_layout);
        opinionText = findViewById(ViewIds.opinion_text);
        opinionCount = findViewById(ViewIds.opinion_count);
        opinionContainer = findViewById(ViewIds.opinion_container);
        input = findViewById(ViewIds.comment_input);
        loadingBar = findViewById(ViewIds.upload_progress);
        // The bar is read as a percentage, matching the 0-100 values computed in readImageJson.
        loadingBar.setMax(100);

        opinionButton.setVisibility(session.getFeatureFlags().isOpinionEnabled()? VISIBLE : GONE);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(handler != null){
                    // Sends 200002 when the field has text and 200003 when it is empty, on every
                    // edit. Nothing is sent until setHandler is called.
                    handler.sendEmptyMessage(s.length()>0 ? 200002 : 200003);
                }
            }
        });

        pickImageButton.setOnClickListener(this::onPickImageClick);
        insertLinkButton.setOnClickListener(this::onInsertLinkClick);
        opinionButton.setOnClickListener(this::onOpinionClick);
        // Empty listeners make these views consume taps
        findViewById(ViewIds.comment_panel).setOnClickListener(view -> {});
        opinionContainer.setOnClickListener(view -> {});
        findViewById(ViewIds.remove_opinion_button).setOnClickListener(this::onOpinionCloseClick);
    }

    /**
     * Logs the failure and sends 200005. It then sends a 500001 message carrying the Throwable as
     * obj.
     */
    private void reportError(Throwable error){
        error.printStackTrace();
        handler.sendEmptyMessage(200005);

        Message msg = new Message();
        msg.what = 500001;
        msg.obj = error;
        handler.sendMessage(msg);
    }

    /**
     * Runs on the io scheduler from loadImage. It opens the picked content URI and streams it
     * through CommentApi.uploadCommentImage, returning the JSON that becomes the Artifact. A URI
     * that can't be opened throws FileNotFoundException, which reaches onImageLoadError.
     */
    private JsonObject readImageJson(Uri uri) throws FileNotFoundException {
        return CommentApi.uploadCommentImage(
                commentsThread.getService(),
                getContext().getContentResolver().openInputStream(uri),
                new MultipartUploader.ProgressListener() {
                    private int uploadedBytes;

                    @Override
                    public void onProgress(int written, int total) {
                        // Written counts are summed. With total 1000 and two callbacks of 250, the
                        // bar goes to 25 and then 50.
                        uploadedBytes += written;
                        loadingBar.setProgress((int)((uploadedBytes * 100.0f) / total));
                    }
                });
    }

    /**
     * Null properties leave the attachments unchanged and only hide the bar.
     */
    private void onImageLoaded(Uri imageUri, JsonObject imageProperties){
        loadingBar.setVisibility(GONE);

        if(imageProperties != null){
            Artifact artifact = new Artifact(imageProperties, imageUri);
            attachments.add(artifact);
            attachmentsLayout.setVisibility(attachments.size() > 0 ? VISIBLE : GONE);

            ImageView view = createThumbnail(artifact, attachmentsLayout);
            addThumbnailView(view);
            // The local URI is shown directly, while thumbnails rebuilt by refreshThumbnails load
            // the artifact's sized URL.
            view.setImageURI(imageUri);
        }
    }

    private void onImageLoadError(Throwable error){
        error.printStackTrace();
        loadingBar.setVisibility(GONE);
    }

    /**
     * Ends the loading state, then adds the link as an Artifact built from the returned JSON. Its
     * thumbnail image comes from the URL VideoInfoResolver derives from the link.
     */
    private void onUrlPreviewLoaded(String url, JsonElement metadata){
        handler.sendEmptyMessage(200005);
        Artifact newItem = new Artifact(metadata.getAsJsonObject());
        attachments.add(newItem);
        attachmentsLayout.setVisibility(attachments.size() > 0 ? VISIBLE : GONE);

        ImageView view = createThumbnail(newItem, attachmentsLayout);
        addThumbnailView(view);

        Glide.with(view.getContext()).load(VideoInfoResolver.resolve(url).thumbnailUrl).into(view);
    }

    private void onUrlPreviewError(Throwable error){
        error.printStackTrace();
        handler.sendEmptyMessage(200005);
    }

    private void openImagePicker() {

        // Any image type can be picked. Because the result goes through startActivityForResult, it
        // is delivered to the hosting activity, not to this view.
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        i.putExtra("return-data", true);
        try {
            // 30001 is the request code for the picked image
            ScreenNavigator.findActivity(getContext()).startActivityForResult(i, 30001);
        } catch (ActivityNotFoundException | NullPointerException exception) {
            // A missing picker app and a NullPointerException during the call both end in this
            // short toast instead of a crash.
            Toast.makeText(getContext(), StringIds.image_picker_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void addThumbnailView(ImageView view) {
        // The thumbnail's parent holder is added, because createThumbnail inflates the holder
        // without attaching it.
        attachmentsLayout.addView((View) view.getParent());
    }

    /**
     * Shows a long toast and returns false when offline. The image, link and opinion buttons run
     * their action only on true.
     */
    private boolean checkNetwork(){
        if (!NetworkMonitor.isNetworkConnected()) {
            Toast.makeText(getContext(),
                    AppContainer.peekInstance().getAppContext().getString(StringIds.no_network_connection),
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private ImageView createThumbnail(Artifact artifact, ViewGroup container) {
        View holder = LayoutInflater.from(attachmentsLayout.getContext()).inflate(ResIdsMain.comment_attachment_thumbnail, container, false);
        ImageView imageView = holder.findViewById(ViewIds.thumbnail_image);

        // Tapping the image removes this holder and its artifact, so each thumbnail is also its
        // own remove button.
        imageView.setOnClickListener(v -> removeThumbnail(holder, artifact, v));

        return imageView;
    }

    /**
     * With no draft, any attachment counts as a change. With a draft, any current artifact whose
     * object id the draft lacks is a change; if all match, the counts are compared. Example: draft
     * {A, B} with current [A] passes the loop, but 1 != 2 gives true, while current [A, C] returns
     * true at C.
     */
    private boolean hasAttachmentChanges() {
        boolean attachmentsChanged;
        if (existingDraft == null) {
            attachmentsChanged = !attachments.isEmpty();
        } else {
            attachmentsChanged = false;
            for (final Artifact attachment : attachments) {
                if (!existingDraft.hasArtifact(attachment.getObjectId())) {
                    attachmentsChanged = true;
                    break;
                }
            }
            if (!attachmentsChanged) {
                attachmentsChanged = (attachments.size() != existingDraft.getArtifactCount());
            }
        }
        return attachmentsChanged;
    }

    /**
     * Presence is compared first, and an opinion on only one side gives true. When both exist,
     * only opinionId is compared, so two opinions with the same id count as unchanged.
     */
    private boolean hasOpinionChanged() {
        final boolean opinionChanged;
        if (existingDraft == null) {
            opinionChanged = opinion != null;
        } else {
            final boolean hadOpinion = opinion != null;
            final boolean hasOpinion = existingDraft.getOpinion() != null;
            if (!hadOpinion && hasOpinion) {
                opinionChanged = true;
            } else if (!hasOpinion && hadOpinion) {
                opinionChanged = true;
            } else if (hadOpinion) {
                opinionChanged = existingDraft.getOpinion().opinionId != opinion.opinionId;
            } else {
                opinionChanged = false;
            }
        }
        return opinionChanged;
    }

    private void removeThumbnail(View holder, Artifact artifact, View v) {
        attachmentsLayout.removeView(holder);
        attachments.remove(artifact);
    }

    private void onPickImageClick(View view) {
        if(checkNetwork()){
            openImagePicker();
        }
    }

    private void onUrlSelected(String url) {
        loadUrlPreview(url);
    }

    private void onInsertLinkClick(View view) {
        if(checkNetwork()){
            // The dialog hands the entered string to onUrlSelected, which starts the preview
            // request.
            PinEntryDialogFactory.show(getContext(), this::onUrlSelected);
        }
    }

    private void onOpinionClick(View view) {
        if(checkNetwork()){
            // Only sends 200008. An opinion appears in this view once setOpinion is called.
            handler.sendEmptyMessage(200008);
        }
    }

    private void onOpinionCloseClick(View view) {
        clearOpinion();
    }

    /**
     * Runs on the main thread. It updates the existing commentsThread object in place rather than
     * replacing the reference, then sends 200001.
     */
    private void onCommentPosted(ArticleComments comment){
        handler.sendEmptyMessage(200005);
        commentsThread.copyFrom(comment);
        handler.sendEmptyMessage(200001);
    }

    /**
     * Hides the keyboard first, so it closes even when there is no thread and nothing is posted.
     * The editing flag and existingDraft are passed along with the content. The result returns on
     * the main thread to onCommentPosted or reportError.
     */
    public void submitComment() {
        InputMethodManager imm = (InputMethodManager) AppContainer.peekInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        if(commentsThread == null){
            return;
        }

        handler.sendEmptyMessage(200004);
        disposables.add(
                commentsService.postComment(commentsThread.getService(), editing, commentsThread, existingDraft,
                        input.getText().toString(), opinion, attachments)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onCommentPosted, this::reportError));
    }

    /**
     * Copies the comment's artifacts into this view's own list and rebuilds thumbnails from their
     * sized URLs. It then shows or hides the opinion and renders the stored HTML as styled text.
     */
    public void editComment(Comment comment) {
        existingDraft = comment;
        editing = true;
        attachments.clear();
        if (comment.getArtifacts() != null) {
            attachments.addAll(comment.getArtifacts());
        }
        refreshThumbnails();

        if (comment.getOpinion() != null) {
            setOpinion(comment.getOpinion());
        } else {
            clearOpinion();
        }
        input.setText(Html.fromHtml(comment.getRawText()));
    }

    public void clearComment() {
        resetComment(null);
    }

    /**
     * Returns to new-comment mode. The draft is kept only as existingDraft, and with editing
     * false, hasUnsavedChanges treats any text, opinion or attachment as unsaved.
     */
    public void resetComment(Comment draft) {
        editing = false;
        existingDraft = draft;
        attachments.clear();
        attachmentsLayout.removeAllViews();
        input.setText("");
        clearOpinion();
    }

    public void clearOpinion(){
        opinion = null;
        opinionContainer.setVisibility(GONE);
    }

    /**
     * Rebuilds every holder from the attachments list, so it also works after the list has been
     * replaced. Each image loads from the artifact's sized URL.
     */
    public void refreshThumbnails() {
        attachmentsLayout.removeAllViews();
        attachmentsLayout.setVisibility(attachments.size() > 0 ? VISIBLE : GONE);

        for (Artifact attachment: attachments) {
            ImageView img = createThumbnail(attachment, attachmentsLayout);
            addThumbnailView(img);
            Glide.with(img.getContext()).load(attachment.getSizedUrl()).into(img);
        }
    }

    /**
     * Takes the URI of a picked image. The upload runs off the main thread, and its JSON or error
     * returns on the main thread.
     */
    public void loadImage(Uri imageUri) {
        loadingBar.setVisibility(VISIBLE);
        disposables.add(
                Single.fromCallable(() -> readImageJson(imageUri))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(json -> onImageLoaded(imageUri, json), this::onImageLoadError)
        );
    }

    public void loadUrlPreview(String url) {
        // Needs commentsThread and the handler to be set. It sends 200004 before the request, and
        // both outcomes send 200005.
        handler.sendEmptyMessage(200004);
        disposables.add(CommentApi.addVideoComment(commentsThread.getService(), url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> onUrlPreviewLoaded(url, json), this::onUrlPreviewError));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * While editing, it compares the draft's raw text with the field's plain text, then the
     * opinion, then the attachments, and stops at the first difference. Otherwise any text,
     * opinion or attachment counts as unsaved. editing is true only after editComment has set
     * existingDraft.
     */
    public boolean hasUnsavedChanges(){

        final boolean changed;

        if (editing) {

            if (!existingDraft.getRawText().equals(input.getText().toString())) {
                changed = true;
            } else if (hasOpinionChanged()) {
                changed = true;
            } else {
                changed = hasAttachmentChanges();
            }
        } else {
            changed = !input.getText().toString().isEmpty()
                    || opinion != null
                    || !attachments.isEmpty();
        }

        return changed;
    }

    public boolean hasText() {
        return !Values.isEmpty(input.getText().toString());
    }

    public void setCommentsThread(ArticleComments commentsThread) {
        this.commentsThread = commentsThread;
    }

    /**
     * Expects a non-null opinion. Its follower count and text fill the container, which stays
     * visible until clearOpinion.
     */
    public void setOpinion(Opinion opinion){
        this.opinion = opinion;
        opinionContainer.setVisibility(VISIBLE);

        opinionCount.setText(String.valueOf(opinion.followerCount));
        opinionText.setText(opinion.text);
    }
}
