/*
 * Builds an in-memory catalog of translation languages from a JSON object and stores the catalog's
 * enable flag in the private "translation" preferences. The constructor fills a name-sorted list
 * and a code-keyed map. getLanguage resolves a language's pair codes into Language objects on
 * first request and caches them on that language. Language.getLanguagesFor orders those related
 * languages for display, and MergedLanguage unions the related languages of several languages
 * whose lists are already resolved.
 */
package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.StringIds;
import com.evsanor.pressreader.android.di.AppContainer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LanguageCatalog {

    private final LinkedList<Language> languages = new LinkedList<>();
    /**
     * Holds the same Language objects as the list, keyed by code for lookups in getLanguage.
     */
    private final Map<String, Language> languagesByCode = new HashMap<>();
    private final SharedPreferences preferences;

    public LanguageCatalog(JsonObject object) {
        this.preferences = AppContainer.peekInstance().getAppContext().getSharedPreferences("translation", Context.MODE_PRIVATE);
        // Any parse error is logged and swallowed, keeping whatever languages were added before
        // it; if it happens mid-loop, sortByName is skipped and the list stays in JSON order.
        try {
            // Only a false flag is written; a true flag leaves the stored preference as it was.
            if (!object.getAsJsonPrimitive("enable").getAsBoolean()) {
                setEnabled(false);
            }

            for (Map.Entry<String, JsonElement> child : object.getAsJsonObject("languages").entrySet()) {
                JsonObject languageObject = child.getValue().getAsJsonObject();
                JsonArray array = languageObject.getAsJsonArray("pairs");
                String[] langs = new String[array.size()];
                for (int i = 0; i < array.size(); i++) {
                    langs[i] = array.get(i).getAsString();
                }

                Language language = new Language(child.getKey(), languageObject.get("name").getAsString(), langs);
                languages.add(language);
                languagesByCode.put(language.code, language);
            }

            sortByName(languages);
        } catch (Exception ignored) {
            Log.e("LanguageCatalog", "Failed to parse language catalog", ignored);
        }
    }

    private static void sortByName(List<Language> languages) {
        // SECONDARY strength ignores case differences but keeps accent differences, so "english"
        // and "English" tie while "é" and "e" do not.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);

        Collections.sort(languages, new Comparator<Language>() {
            @Override
            public int compare(Language lhs, Language rhs) {
                return collator.compare(lhs.displayName, rhs.displayName);
            }
        });
    }

    public Language getLanguage(String code) {
        Language language = languagesByCode.get(code);
        // Related languages are built once per language, and later calls return the cached list.
        // An unknown code returns null without building anything.
        if (language != null && language.relatedLanguages == null) {
            language.relatedLanguages = new LinkedList<>();
            for (String p : language.pairs) {
                Language l = languagesByCode.get(p);
                // A pair code missing from the catalog gets a fresh Language named from the
                // platform locale, except "zt", which uses an app string resource; such entries
                // have no pairs of their own.
                if (l == null) {
                    String displayName;
                    if ("zt".equals(p)) {
                        displayName = AppContainer.peekInstance().getAppContext().getString(StringIds.language_name_zt);
                    } else {
                        displayName = new Locale(p).getDisplayName();
                    }
                    l = new Language(p, displayName, null);
                }
                language.relatedLanguages.add(l);
            }

            sortByName(language.relatedLanguages);
        }

        return language;
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("enabled", enabled).apply();
    }

    public static class Language {
        public String code;
        public String displayName;
        public String[] pairs;
        public List<Language> relatedLanguages;

        protected Language() {
        }

        public Language(String code, String displayName) {
            this.code = code;
            this.displayName = displayName;
        }

        /**
         * Returns a new list led by l when given, then the user's last-used translation language
         * if it is among the related languages, then the rest in sorted order. For related [de,
         * fr, it], user language fr and l = en, the result is [en, fr, de, it]. getLanguage must
         * already have built relatedLanguages.
         */
        public List<Language> getLanguagesFor(Language l) {
            String userLanguage = AppContainer.peekInstance().getUserProvider().getLastUsedTranslationLang();

            List<Language> languages = new ArrayList<>();
            Language userLanguageEvenSimplierThanMe = null;
            for (Language lang : relatedLanguages) {
                if (userLanguage.equalsIgnoreCase(lang.code)) {
                    userLanguageEvenSimplierThanMe = lang;
                } else {
                    languages.add(lang);
                }
            }

            if (userLanguageEvenSimplierThanMe != null) {
                languages.add(0, userLanguageEvenSimplierThanMe);
            }

            if (l != null) {
                languages.add(0, l);
            }

            return languages;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Language && ((Language) o).code.equals(code);
        }

        @Override
        public int hashCode() {
            return code.hashCode();
        }

        public Language(String code, String displayName, String[] pairs) {
            this.code = code;
            this.displayName = displayName;
            this.pairs = pairs;
        }
    }

    public static class MergedLanguage extends Language {
        /**
         * Starts from the first language's related list and copies the incoming set, so the
         * caller's set is not modified. It then appends each other language's related entries that
         * are not already present by code, and sorts the union. The set must be non-empty and each
         * member's relatedLanguages must be built; code, displayName and pairs stay null.
         */
        public MergedLanguage(Set<Language> languages) {
            Language firstLanguage = languages.iterator().next();
            relatedLanguages = new LinkedList<>(firstLanguage.relatedLanguages);

            languages = new HashSet<>(languages);
            languages.remove(firstLanguage);

            for (Language l : languages) {
                List<Language> newRelateLanguages = new ArrayList<>(l.relatedLanguages);
                newRelateLanguages.removeAll(relatedLanguages);
                relatedLanguages.addAll(newRelateLanguages);
            }

            sortByName(relatedLanguages);
        }
    }
}
