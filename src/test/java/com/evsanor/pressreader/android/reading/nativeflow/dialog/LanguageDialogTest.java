package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.resources.LanguageCatalog;
import com.evsanor.pressreader.android.reading.ReaderApp;
import com.evsanor.pressreader.android.reading.nativeflow.ArticleDetailsView;
import com.evsanor.pressreader.android.reading.nativeflow.NativeSmartFlow;
import com.evsanor.pressreader.android.reading.nativeflow.articlesview.ArticlesView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** An open article translated through the language dialog into a language the server translates to, then into one it has no translation into. */
@RunWith(RobolectricTestRunner.class)
public class LanguageDialogTest {
    @Rule
    public final ReaderApp app = new ReaderApp();

    @Test
    public void choosingFrenchShowsTheServersTranslation() throws Exception {
        Article article = app.openHomeFeed().get(0);
        NativeSmartFlow flow = app.reader.findViewById(R.id.smart_flow_native);
        app.feedCard(0).performClick();
        assertTrue(app.waitFor(() -> flow.getChildAt(flow.getChildCount() - 1) instanceof ArticlesView));

        // The translate item of the article's actions menu calls this through the flow's callbacks.
        flow.showArticleView(article, null);
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter choices = languages.getAdapter();
        int french = -1;
        for (int i = 0; i < choices.getCount(); i++) {
            if ("French".equals(String.valueOf(choices.getItem(i)))) french = i;
        }
        assertTrue("no French among the choices", french >= 0);
        languages.performItemClick(choices.getView(french, null, languages), french, choices.getItemId(french));

        assertTrue(app.texts().toString(), app.waitFor(() -> app.texts().contains("Le pont du port rouvre après deux ans de travaux")));

        // A language the server has no translation into: the article's own text comes back, under
        // a badge that says the translation failed.
        ArticleDetailsView view = ((ArticlesView) flow.getChildAt(flow.getChildCount() - 1)).getCurrentView();
        view.onLanguageSelected(new LanguageCatalog.Language("de", "German", new String[0]));
        assertTrue(ReaderApp.texts(view).toString(), app.waitFor(() -> ReaderApp.texts(view).containsAll(Arrays.asList(
                "No translation of this article into de", "Harbour bridge reopens after two years of repairs"))));
    }
}
