/*
 * Edits a post as a vertical stack of views in blockContainer: a title editor first, then text,
 * image and video blocks, each non-title view tagged under blockTagKey with its ContentBlock. In
 * onCreateView the presenter loads either a draft or an existing article, and showDraft rebuilds
 * the stack from the result. collectPostContent reads the views back into a heading and a block
 * list, which are saved on detach or submitted on save. Editor keys split a text block at the
 * cursor, or merge into or select the block above on backspace. Images come from an ACTION_PICK
 * intent and are uploaded with progress, and videos come through VideoPicker; both are inserted
 * after the focused block.
 */
package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.evsanor.pressreader.android.AnimIds;
import com.evsanor.pressreader.android.ColorIds;
import com.evsanor.pressreader.android.LayoutIds;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.ViewIds;
import com.evsanor.pressreader.android.article2.ArticleRepository;
import com.evsanor.pressreader.android.article2.ArticleRepositoryImpl;
import com.evsanor.pressreader.android.article2.ArticleView;
import com.evsanor.pressreader.android.article.model.ArticleDraft;
import com.evsanor.pressreader.android.article.model.Article.ContentBlock;
import com.evsanor.pressreader.android.article.model.Article.Heading;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.nativeflow.model.ServiceConfig;
import com.evsanor.pressreader.android.util.gesture.SwipeTouchListener;
import com.evsanor.pressreader.android.util.FileHelper;
import com.evsanor.pressreader.android.video.VideoPicker;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class PostEditorFragment extends BaseController implements ArticleView {
  // The format button's id doubles as the tag key under which each view keeps its content block.
  private static final int blockTagKey = ViewIds.formatButton;
  /**
   * showDraft puts the title editor at child 0, and collectPostContent reads child 0 as the
   * heading by position.
   */
  private ViewGroup blockContainer;
  private Toolbar toolbar;
  private ProgressDialog progressDialog;
  /**
   * Installed on every text editor this fragment creates, and built once in initViews.
   */
  private TextView.OnEditorActionListener editorActionListener;
  private View.OnKeyListener keyListener;

  /**
   * Built in onCreateView only when none exists yet, and disposed in onDestroyView; it reports
   * back through this fragment's ArticleView methods.
   */
  private ArticleRepository presenter;

  public PostEditorFragment(Bundle args) {
    super(args);
  }

  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(LayoutIds.fragment_post_editor, container, false);
    initViews(root);

    if (presenter == null) {
      presenter = new ArticleRepositoryImpl(this);
    }
    // A video picker rebuilt with the activity while it was open delivers its pick to this screen.
    VideoPicker.reattach(getMainHost(), this::fetchPostDraft);

    // Once per view: a new post's load creates its draft on the server.
    openPostEditor();

    return root;
  }

  @Override
  protected void onDestroyView(View root) {
    super.onDestroyView(root);
    presenter.dispose();
  }

  @Override
  protected void onDetach(View root) {
    super.onDetach(root);

    // Each detach saves the current content through saveArticle, separately from the submitArticle
    // call made by the save button.
    Pair<Heading, List<ContentBlock>> content = collectPostContent();
    presenter.saveArticle(content.first, content.second);
  }

  @Override
  public void showError(String message) {
    new AlertDialog.Builder(getMainHost())
        .setTitle(StringIds.error)
        .setMessage(message)
        .show();
  }

  @Override
  public void showLoading() {
    if (progressDialog == null) {
      // The first call gets the dialog from the cache provider and keeps it; later calls reuse
      // that dialog and call show only when it is not already showing.
      progressDialog = AppContainer.peekInstance().getCacheProvider().showProgressDialog(getMainHost(), getStringRes(StringIds.loading));
    } else if (!progressDialog.isShowing()) {
      progressDialog.show();
    }
  }

  @Override
  public boolean handleBack() {
    // Returns true to mark back as consumed once the editor has been closed.
    closeEditor();
    return true;
  }

  @Override
  public void hideLoading() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  public void showContent() {
    // When the presenter reports content, the screen finishes through finishCancelled instead of
    // displaying anything.
    finishCancelled();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result is uploaded only when it has request code 10001 and a non-null data URI; anything
    // else, including a pick with null data, goes to the base class.
    if (requestCode == 10001 && data != null && data.getData() != null) {
      uploadImage(data);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private boolean closeEditor() {
    finishCancelled();
    return true;
  }

  private void onSaveClick(View v) {
    savePost();
  }

  private void onCancelClick(View v) {
    handleBack();
  }

  private void onFormatClick(View v) {
    toggleTextStyle();
  }

  private void onPickImageClick(View v) {
    // Does nothing when offline, and no message is shown.
    if (!NetworkMonitor.isNetworkConnected()) {
      return;
    }
    pickImage();
  }

  private void onPickVideoClick(View v) {
    if (!NetworkMonitor.isNetworkConnected()) {
      return;
    }
    pickVideo();
  }

  private void pickImage() {
    Activity activity = getMainHost();
    Intent i = new Intent();
    i.setType("image/*");
    i.setAction(Intent.ACTION_PICK);
    i.putExtra("return-data", true);
    try {
      // The pick result comes back in onActivityResult under the same code, 10001; if no activity
      // handles the intent, a toast is shown instead.
      startActivityForResult(i, 10001);
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(activity, StringIds.image_picker_not_found, Toast.LENGTH_SHORT).show();
    }
  }

  private void uploadImage(Intent data) {
    final Context context = getMainHost();
    try {
      // The media view is built and filled from the local URI before the upload starts, so the
      // picked image is visible while it uploads.
      final View newImageBlock = createImageBlock(ArticleDraft.createImageBlock());
      final ImageView thumbnail = newImageBlock.findViewById(ViewIds.imageView);
      Glide.with(context).load(data.getData()).into(thumbnail);
      // Inserts after the focused block; ensureInsertPosition may first append an empty text
      // block.
      final int position = ensureInsertPosition();
      blockContainer.addView(newImageBlock, position);
      final ProgressBar progress = newImageBlock.findViewById(ViewIds.progress);
      progress.setVisibility(View.VISIBLE);
      // An unreadable URI throws FileNotFoundException here, after the view was already added, and
      // the catch below shows the message in a toast.
      final InputStream is = context.getContentResolver().openInputStream(data.getData());
      // The stream stays open until one of the two callbacks below closes it.
      presenter.uploadImage(is,
          (p, s) -> updateUploadProgress(progress, p, s))
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(imageBlock -> {
                FileHelper.closeQuietly(is);
                // On success the block returned by the upload replaces the placeholder's tag, so
                // collectPostContent saves that block.
                newImageBlock.setTag(blockTagKey, imageBlock);
                progress.setVisibility(View.INVISIBLE);
              },
              throwable -> onUploadError(is, newImageBlock, context, throwable));
    } catch (FileNotFoundException ex) {
      Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
      ex.printStackTrace();
    }
  }

  /**
   * Posts to the bar's view so the change runs on the UI thread whatever thread reports progress;
   * p becomes the progress and s the max, e.g. p=30, s=120 fills a quarter.
   */
  private void updateUploadProgress(ProgressBar progress, int p, int s) {
    progress.post(new Runnable() {
      @Override
      public void run() {
        progress.setIndeterminate(false);
        progress.setMax(s);
        progress.setProgress(p);
      }
    });
  }

  /**
   * Undoes the insert by closing the stream and removing the image view; a text block added by
   * ensureInsertPosition stays.
   */
  private void onUploadError(InputStream is, View newImageBlock, Context context, Throwable throwable) {
    FileHelper.closeQuietly(is);
    blockContainer.removeView(newImageBlock);
    Toast.makeText(context, StringIds.image_upload_failed, Toast.LENGTH_SHORT).show();
  }

  private void pickVideo() {
    // The picked file path goes to fetchPostDraft, the same callback that reattach uses in
    // onCreateView.
    VideoPicker.openVideoPicker(getMainHost(), this::fetchPostDraft);
  }

  /**
   * Turns a video path into a content block through the presenter's cache load and inserts it on
   * the main thread; an error becomes a toast.
   */
  private void fetchPostDraft(String filePath) {
    presenter.loadArticleFromCache(filePath)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(b -> addLoadedBlock(b),
            e -> showError(e));
  }

  private void addLoadedBlock(ContentBlock b) {
    if (b == null) {
      return;
    }
    final View newVideoBlock = createVideoBlock(b);
    final int position = ensureInsertPosition();
    blockContainer.addView(newVideoBlock, position);
  }

  private void showError(Throwable e) {
    Toast.makeText(getMainHost(), e.getMessage(), Toast.LENGTH_SHORT).show();
  }

  private boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
    return splitBlockAtCursor(tv);
  }

  /**
   * Only DEL key-down is handled; key-up and other keys return false, so the EditText processes
   * them as usual.
   */
  private boolean onBackspaceKey(View v, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
      return mergeWithPreviousBlock(v);
    }
    return false;
  }

  private boolean mergeWithPreviousBlock(View v) {
    EditText current;

    int index = blockContainer.indexOfChild(v);
    // Index 0 is the title and -1 means v is not a direct child, so neither of them merges.
    if (index > 0) {
      current = (EditText) blockContainer.getChildAt(index);
      int cursorPos = current.getSelectionEnd();
      // Merging happens only with the cursor at the start; e.g. backspace at position 0 of "world"
      // below "hello " gives "hello world" with the cursor at 6.
      if (cursorPos == 0) {
        View previousChild = blockContainer.getChildAt(index - 1);
        if (previousChild instanceof EditText) {
          EditText edit = (EditText) previousChild;
          int position = edit.getText().length();
          edit.getText().append(current.getText());
          blockContainer.removeViewAt(index);
          edit.setSelection(position);
          edit.requestFocus();
          return true;
        } else {
          // With media above, the first backspace selects it, and a second one while it is still
          // selected removes it.
          if (previousChild.getTag(blockTagKey) != null) {
            ContentBlock prevItem = (ContentBlock) previousChild.getTag(blockTagKey);
            switch (prevItem.getType()) {
              case "image":
              case "video":
                if (previousChild.isSelected()) {
                  blockContainer.removeView(previousChild);
                } else {
                  selectMediaBlock(previousChild);
                }
                break;
            }
          }
        }
      }
    }
    // The media branches also return false, so the key event is not consumed here.
    return false;
  }

  private boolean splitBlockAtCursor(View v) {
    EditText current = (EditText) v;
    ContentBlock item = ArticleDraft.createTextBlock();
    // The insert index comes from the focused child, not from v.
    int index = blockContainer.indexOfChild(blockContainer.getFocusedChild());
    // Text from the cursor to the end moves into the new block; e.g. "Hello world" with the cursor
    // at 6 leaves "Hello " and starts the next block with "world", and with the cursor at the end
    // the new block is empty.
    if (current.getSelectionStart() < current.getText().length()) {
      Editable text = current.getText();
      item.setText(text.subSequence(current.getSelectionStart(), current.getText().length()).toString());
      text.delete(current.getSelectionStart(), current.getText().length());
    }
    EditText nextPar = createTextBlock(item, false);
    blockContainer.addView(nextPar, index + 1);
    nextPar.requestFocus();
    // The cursor goes to the start of the new block, and returning true consumes the IME action.
    nextPar.setSelection(0);
    return true;
  }

  /**
   * Submits the same content that onDetach saves, using submitArticle instead of saveArticle.
   */
  private void savePost() {
    Pair<Heading, List<ContentBlock>> content = collectPostContent();
    presenter.submitArticle(content.first, content.second);
  }

  /**
   * Keeps one selection among image and video blocks: the given view is selected with its overlay
   * shown, and every other media block is deselected with its overlay gone; null deselects all of
   * them, and text blocks are untouched.
   */
  private void selectMediaBlock(View mediaView) {
    for (int i = 0; i < blockContainer.getChildCount(); i++) {
      View child = blockContainer.getChildAt(i);
      ContentBlock block = (ContentBlock) child.getTag(blockTagKey);
      if (block != null) {
        switch (block.getType()) {
          case "image":
          case "video":
            if (mediaView == child) {
              child.setSelected(true);
              child.findViewById(ViewIds.overlay).setVisibility(View.VISIBLE);
            } else {
              child.setSelected(false);
              child.findViewById(ViewIds.overlay).setVisibility(View.GONE);
            }
            break;
        }
      }
    }
  }

  // Switches the focused text block between plain text (style 0) and heading (style 2).
  private void toggleTextStyle() {
    View focused = blockContainer.getFocusedChild();
    if (focused instanceof EditText) {
      if (focused.getTag(blockTagKey) != null) {
        ContentBlock block = (ContentBlock) focused.getTag(blockTagKey);
        // Other style values leave the block unchanged; the type follows the style, so showDraft
        // and collectPostContent still treat both cases as text.
        switch (block.getStyle()) {
          case 0:
            block.setStyle(2);
            block.setType("title");
            applyBlockStyle(block, (EditText) focused);
            break;
          case 2:
            block.setStyle(0);
            block.setType("text");
            applyBlockStyle(block, (EditText) focused);
            break;
        }
      }
    }
  }

  /**
   * "right" picks slide_out_right and any other string picks slide_out_left; the view is removed
   * from the container right after the animation is set.
   */
  private void removeBlockAnimated(View v, String direction) {

    Animation animSlide = AnimationUtils.loadAnimation(v.getContext(),
        direction.equals("right") ? AnimIds.slide_out_right : AnimIds.slide_out_left);
    v.setAnimation(animSlide);
    v.animate();
    blockContainer.removeView(v);
  }

  /**
   * Returns the index just after the focused child, or the end when nothing has focus; if that
   * index is the end, an empty focused text block is appended first. E.g. with 3 children and the
   * last one focused it returns 3, the container grows to 4, and the media goes to index 3, ahead
   * of the new text block.
   */
  private int ensureInsertPosition() {
    View focused = blockContainer.getFocusedChild();
    int insertPosition = blockContainer.getChildCount();
    if (focused != null) {
      insertPosition = blockContainer.indexOfChild(focused) + 1;
    }

    if (insertPosition == blockContainer.getChildCount()) {
      EditText lastItem = createTextBlock(ArticleDraft.createTextBlock(), false);
      blockContainer.addView(lastItem);
      lastItem.requestFocus();
    }
    return insertPosition;
  }

  private void initViews(View root) {
    toolbar = root.findViewById(ViewIds.toolbar);
    toolbar.setTitle(StringIds.post_editor_title);

    blockContainer = root.findViewById(ViewIds.blockContainer);
    // Both listeners must exist before showDraft builds editors, since createTextEditor and
    // configureEditText attach them.
    editorActionListener = this::onEditorAction;
    keyListener = (v, keyCode, event) -> onBackspaceKey(v, keyCode, event);
    root.findViewById(ViewIds.saveButton).setOnClickListener(this::onSaveClick);
    root.findViewById(ViewIds.closeButton).setOnClickListener(this::onCancelClick);
    root.findViewById(ViewIds.formatButton).setOnClickListener(this::onFormatClick);
    root.findViewById(ViewIds.pickImage).setOnClickListener(this::onPickImageClick);
    root.findViewById(ViewIds.pickVideo).setOnClickListener(this::onPickVideoClick);
  }

  /**
   * Plain text with IME action NEXT, so the action key calls splitBlockAtCursor instead of adding
   * a newline; captions get this too, so in a caption it moves the caption's trailing text into a
   * new text block after the media view.
   */
  private void configureEditText(EditText editText) {
    editText.setInputType(InputType.TYPE_CLASS_TEXT);
    editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    editText.setMaxLines(1000);
    editText.setHorizontallyScrolling(false);
    editText.setOnEditorActionListener(editorActionListener);
  }

  /**
   * Only title and text editors get keyListener, so backspace in a media caption never merges.
   */
  private EditText createTextEditor() {
    EditText editText = new AppCompatEditText(getMainHost());
    editText.setBackgroundResource(ColorIds.editor_background);
    editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    configureEditText(editText);
    editText.setOnKeyListener(keyListener);
    return editText;
  }

  /**
   * The Heading is set with plain setTag, not under blockTagKey, so styling, selection and the tag
   * lookups skip the title, and collectPostContent reads it by position.
   */
  private EditText createTitleBlock(Heading block) {
    EditText editText = createTextEditor();
    editText.setTextAppearance(editText.getContext(), StyleIds.PostEditor_Title);
    editText.setTextColor(Color.WHITE);
    editText.setHint(StringIds.post_title_hint);
    editText.setContentDescription(getResources().getString(StringIds.post_title_description));
    editText.setTag(block);
    editText.setText(block.getText());
    return editText;
  }

  /**
   * In the code shown, hint is true only for the first block of an empty draft.
   */
  private EditText createTextBlock(ContentBlock block, boolean hint) {
    EditText editText = createTextEditor();
    if (hint) {
      editText.setHint(StringIds.post_text_hint);
    }

    editText.setContentDescription(getResources().getString(StringIds.post_text_description));
    editText.setTag(blockTagKey, block);
    editText.setText(block.getText());
    applyBlockStyle(block, editText);
    return editText;
  }

  private View createImageBlock(ContentBlock block) {
    View newItem = LayoutInflater.from(getMainHost()).inflate(LayoutIds.item_post_media, blockContainer, false);
    newItem.setTag(blockTagKey, block);
    EditText caption = newItem.findViewById(ViewIds.caption);
    caption.setText(block.getCaption());
    configureEditText(caption);
    ImageView thumbnail = newItem.findViewById(ViewIds.imageView);
    thumbnail.setContentDescription(getStringRes(StringIds.post_image_description));
    // Only blocks with an image id load a remote thumbnail here; uploadImage fills the view from
    // the local URI itself.
    if (!TextUtils.isEmpty(block.getImageId())) {
      ServiceConfig.getInstance().observeOn(AndroidSchedulers.mainThread())
          .subscribe(c -> loadThumbnail(block, thumbnail, c));
    }
    setupBlockListeners(newItem, thumbnail);
    return newItem;
  }

  private View createVideoBlock(ContentBlock block) {
    View newItem = LayoutInflater.from(getMainHost()).inflate(LayoutIds.item_post_media, blockContainer, false);
    newItem.setTag(blockTagKey, block);
    EditText caption = newItem.findViewById(ViewIds.caption);
    caption.setText(block.getCaption());
    configureEditText(caption);
    ImageView thumbnail = newItem.findViewById(ViewIds.imageView);
    Glide.with(newItem.getContext()).load(block.getThumbnail()).into(thumbnail);
    newItem.findViewById(ViewIds.btnPlay).setVisibility(View.VISIBLE);
    setupBlockListeners(newItem, thumbnail);
    return newItem;
  }

  private void applyBlockStyle(ContentBlock block, EditText editText) {
    // Style 2 maps to the header appearance and 0 to the text appearance; any other style leaves
    // the appearance as it was.
    switch (block.getStyle()) {
      case 2:
        editText.setTextAppearance(editText.getContext(), StyleIds.PostEditor_Header);
        break;
      case 0:
        editText.setTextAppearance(editText.getContext(), StyleIds.PostEditor_Text);
        break;
    }
  }

  /**
   * The delete button removes the block at once; on the thumbnail a tap toggles selection, and a
   * swipe either way removes the block with a slide-out.
   */
  private void setupBlockListeners(View newItem, ImageView thumbnail) {
    newItem.findViewById(ViewIds.btnDelete).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        blockContainer.removeView(newItem);
      }
    });
    thumbnail.setOnTouchListener(new SwipeTouchListener(getMainHost()) {

      @Override
      public void onTap() {
        // Tapping a block that is already selected passes null, which deselects all media blocks.
        selectMediaBlock(newItem.isSelected() ? null : newItem);
      }

      @Override
      public void onSwipeLeft() {
        removeBlockAnimated(newItem, "left");
      }

      @Override
      public void onSwipeRight() {
        removeBlockAnimated(newItem, "right");
      }
    });
  }

  /**
   * The URL is the config's download URL with the image id appended directly, with no separator
   * added.
   */
  private void loadThumbnail(ContentBlock block, ImageView thumbnail, ServiceConfig c) {
    Glide.with(getMainHost()).load(c.getDownloadUrl() + block.getImageId()).into(thumbnail);
  }

  /**
   * Child 0 must be an EditText and becomes the heading; the ContentBlock objects in the tags are
   * updated in place and returned. An empty container yields a blank Heading and an empty list.
   */
  private Pair<Heading, List<ContentBlock>> collectPostContent() {
    Heading heading = new Heading();
    List<ContentBlock> blocks = new ArrayList<>();
    for (int i = 0; i < blockContainer.getChildCount(); i++) {
      View child = blockContainer.getChildAt(i);
      if (i == 0) {
        heading = ArticleDraft.createTitleBlock(((EditText) child).getText().toString());
      } else {
        // Children with no blockTagKey tag are dropped, and blocks of unlisted types are added
        // unchanged.
        ContentBlock block = (ContentBlock) child.getTag(blockTagKey);
        if (block != null) {
          switch (block.getType()) {
            case "text":
            case "title":
              block.setText(((EditText) child).getText().toString());
              break;
            case "image":
              block.setCaption(((EditText) child.findViewById(ViewIds.caption)).getText().toString());
              break;
            case "video":
              block.setCaption(((EditText) child.findViewById(ViewIds.caption)).getText().toString());
              break;
          }
          blocks.add(block);
        }
      }
    }
    return new Pair<>(heading, blocks);
  }

  /**
   * A missing or empty article_id means a new post, which tracks the create screen and loads a
   * draft; otherwise the edit screen is tracked and that article is loaded.
   */
  private void openPostEditor() {
    String articleId = getArgs().getString("article_id");
    if (TextUtils.isEmpty(articleId)) {
      AppContainer.peekInstance().getPermissionsAdapter().trackScreen("/pressreader/post/create");
      presenter.loadDraft();
    } else {
      AppContainer.peekInstance().getPermissionsAdapter().trackScreen("/pressreader/post/edit");
      presenter.loadArticle(articleId);
    }
  }

  /**
   * Rebuilds the whole stack after removing every existing view. An empty draft gets a blank title
   * and one hinted text block; otherwise the title is followed by one view per paragraph, and
   * types other than text, title, image and video are skipped.
   */
  @Override
  public void showDraft(ArticleDraft article) {
    blockContainer.removeAllViews();
    if (article.isEmpty()) {
      blockContainer.addView(createTitleBlock(new Heading()));
      ContentBlock firstBlock = ArticleDraft.createTextBlock();
      blockContainer.addView(createTextBlock(firstBlock, true));
    } else {
      blockContainer.addView(createTitleBlock(article.getContent().getTitle()));
      List<ContentBlock> blocks = article.getContent().getParagraphs();
      if (blocks != null && !blocks.isEmpty()) {
        for (ContentBlock block : blocks) {
          switch (block.getType()) {
            case "text":
            case "title":
              blockContainer.addView(createTextBlock(block, false));
              break;
            case "image":
              blockContainer.addView(createImageBlock(block));
              break;
            case "video":
              blockContainer.addView(createVideoBlock(block));
              break;
          }
        }
      }
    }
  }
}
