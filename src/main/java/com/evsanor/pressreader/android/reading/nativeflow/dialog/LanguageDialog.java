/*
 * Shows a themed list dialog of translation target languages and reports the pick to a
 * LanguageListener. show() works in stages. First it fetches the client config and builds a static
 * LanguageCatalog. Then it picks a root language from the collection, from the article's original
 * language, or from the user's default locales, which are fetched once and cached statically. Each
 * asynchronous callback calls show() again on the main thread, so callers use the setters first
 * and then call show(). Subscriptions are held in a CompositeDisposable that is cleared when the
 * dialog is dismissed.
 */
package com.evsanor.pressreader.android.reading.nativeflow.dialog;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.StyleIds;
import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.core.net.SocialProfileApi;
import com.evsanor.pressreader.android.core.resources.LanguageCatalog;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LanguageDialog {
    /**
     * Shared by all instances; once parsed, later dialogs skip the config request.
     */
    private static LanguageCatalog translation;
    /**
     * Base language codes shared by all instances; null until the settings response arrives.
     */
    private static Set<String> defaultLocales;
    /**
     * Sentinel meaning no theme was set; show() then uses the default theme.
     */
    private final int defaultValue = -1;
    private Context context;
    private int themeId = -1;
    private Article article;
    private MyLibraryItem collection;
    private LanguageCatalog.Language currentLanguage;
    private LanguageListener listener;
    private ArticleHtmlController.ViewMode flowType;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set when show() needed the default locales before they had arrived, so their callback calls
     * show() again.
     */
    private boolean showPending;

    public LanguageDialog(Context context, LanguageCatalog.Language currentLanguage) {
        this.context = context;
        this.currentLanguage = currentLanguage;
    }

    private void parseTranslation(JsonElement response) {
        // Caches the catalog built from the config's translation object, then resumes show(),
        // which can now get past its first check.
        translation = new LanguageCatalog(response.getAsJsonObject().getAsJsonObject("translation"));
        show();
    }

    private void onLanguageChosen(List<LanguageCatalog.Language> languageList, LanguageCatalog.Language languageTree, DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is the clicked row's index; choices was built from this same list in the same
        // order.
        LanguageCatalog.Language selectedLanguage = languageList.get(which);
        AppContainer.peekInstance().getPermissionsAdapter().trackLogin(languageTree.code, selectedLanguage.code);
        // Only a language that differs from the current one is stored as last used; with no
        // current language, any non-empty code is stored.
        if (!selectedLanguage.code.equalsIgnoreCase(currentLanguage != null ? currentLanguage.code : "")) {
            AppContainer.peekInstance().getUserProvider().setLastUsedTranslationLang(selectedLanguage.code);
        }
        // The listener is optional; without one the choice is only tracked and persisted.
        if (listener != null) {
            listener.onLanguageSelected(selectedLanguage);
        }
    }

    private void onDismissed(DialogInterface dialog) {
        // Disposes pending config and settings requests so their callbacks cannot show the dialog
        // again.
        disposables.clear();
    }

    private void loadDefaultLocales() {
        // Does nothing once the locales are cached.
        if (defaultLocales == null) {
            disposables.add(SocialProfileApi.getUserSettings()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            settings -> {
                                defaultLocales = new HashSet<>();
                                JsonObject userSettings = settings.getAsJsonObject();
                                if (userSettings.has("DefaultLocales")) {
                                    JsonArray defaultLocalesJson = userSettings.getAsJsonArray("DefaultLocales");
                                    for (int i = 0; i < defaultLocalesJson.size(); i++) {
                                        // Keeps only the part before the first hyphen, so "en-US"
                                        // and "en-GB" both become "en" and collapse into one entry
                                        // in the set.
                                        defaultLocales.add(defaultLocalesJson.get(i).getAsString().split("\\-")[0]);
                                    }
                                } else {
                                    // Settings without DefaultLocales fall back to English alone.
                                    defaultLocales.add("en");
                                }
                                // Resumes a show() that returned early while it waited for these
                                // locales; on an error the exception is only printed and no dialog
                                // appears.
                                if (showPending) {
                                    showPending = false;
                                    show();
                                }
                            }
                            ,
                            Throwable::printStackTrace
                    ));
        }
    }

    public void show() {
        // Nothing else can run without a catalog: request the config and return, and
        // parseTranslation calls show() again.
        if (translation == null) {
            disposables.add(ServiceContentClient.requestClientConfig().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> parseTranslation(result), Throwable::printStackTrace));
            return;
        }
        // Started on every pass so that the locales are usually loaded before the fallback branch
        // below needs them.
        loadDefaultLocales();
        LanguageCatalog.Language root = null;
        // Root is chosen in this order: the collection's catalog language in SmartFlow or TextView
        // mode, then the article's original language, then a merge of the user's default
        // languages.
        if ((flowType == ArticleHtmlController.ViewMode.SmartFlow || flowType == ArticleHtmlController.ViewMode.TextView) && collection != null) {
            root = translation.getLanguage(collection.getCatalogName());
        } else if (article != null) {
            root = translation.getLanguage(article.getOriginalLanguage());
        } else {
            if (defaultLocales == null) {
                // The locales arrive later; their callback re-enters show().
                showPending = true;
                return;
            }
            Set<LanguageCatalog.Language> defaultLanguageSet = new HashSet<>();
            if (defaultLocales != null) {
                for (String locale : defaultLocales) {
                    // Codes that are unknown to the catalog are skipped; for example, locales {en,
                    // xx} with only en known give a merged root holding one language.
                    LanguageCatalog.Language lang = translation.getLanguage(locale);
                    if (lang != null) {
                        defaultLanguageSet.add(lang);
                    }
                }
            }
            // With no usable default language, a toast is shown and no dialog opens.
            if (defaultLanguageSet.isEmpty()) {
                Toast.makeText(context, StringIds.noLanguages, Toast.LENGTH_LONG).show();
                return;
            } else {
                root = new LanguageCatalog.MergedLanguage(defaultLanguageSet);
            }
        }
        // Covers a collection or article language that the catalog has no entry for.
        if (root == null) {
            Toast.makeText(context, StringIds.noLanguages, Toast.LENGTH_LONG).show();
            return;
        }
        // Targets depend on both the root and the current language; their order fixes the index
        // mapping that onLanguageChosen relies on.
        final List<LanguageCatalog.Language> languagesFor = root.getLanguagesFor(currentLanguage);
        String[] choices = new String[languagesFor.size()];
        int i = 0;
        for (LanguageCatalog.Language language : languagesFor) {
            choices[i++] = language.displayName;
        }
        // An effectively final copy is needed for the click lambda.
        final LanguageCatalog.Language languageTree = root;
        // This local shadows the field and replaces the -1 sentinel with the default theme.
        int themeId = this.themeId == defaultValue ? StyleIds.defaultTheme : this.themeId;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, themeId);
        builder.setTitle(StringIds.chooseLanguage)
                .setItems(choices, (dialog, which) -> onLanguageChosen(languagesFor, languageTree, dialog, which));
        // Any dismissal, including the one after a pick, clears the subscriptions.
        builder.setOnDismissListener(dialog -> onDismissed(dialog));
        final AlertDialog dialog = builder.create();
        // Labels the language list for accessibility services.
        dialog.getListView().setContentDescription(dialog.getContext().getString(StringIds.languageDialog));
        dialog.show();
    }

    public LanguageDialog setArticle(Article article) {
        this.article = article;
        return this;
    }

    public LanguageDialog setCollection(MyLibraryItem collection) {
        this.collection = collection;
        return this;
    }

    public LanguageDialog setListener(LanguageListener listener) {
        this.listener = listener;
        return this;
    }

    public LanguageDialog setFlowType(ArticleHtmlController.ViewMode flowType) {
        this.flowType = flowType;
        return this;
    }

    public LanguageDialog setTheme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public interface LanguageListener {
        void onLanguageSelected(LanguageCatalog.Language language);
    }
}
