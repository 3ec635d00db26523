/*
 * Bridges registration form views and their per-field configuration. loadExtraConfig reads extra
 * field configs from an XML resource into a SparseArray keyed by view id. fillFields copies each
 * listed view's current text into its config as the default value.
 */
package com.evsanor.pressreader.android.accounts.registration.view;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.accounts.payment.view.LabeledEditTextLayout;
import com.evsanor.pressreader.android.core.log.Logger;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.registration.RegistrationConfig;
import com.evsanor.pressreader.android.registration.fields.FormFieldReader;
import com.evsanor.pressreader.android.util.Values;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationFieldHelper {
    /**
     * The id may point at a LabeledEditTextLayout, whose inner text view is read, or directly at a
     * TextView; any other view type fails the cast.
     */
    public static String getFieldText(View view, int id) {
        View v = view.findViewById(id);
        TextView textView;
        if (v instanceof LabeledEditTextLayout) {
            textView = ((LabeledEditTextLayout) v).getTextView();
        } else {
            textView = (TextView)v;
        }
        return textView.getText().toString();
    }

    public static void loadExtraConfig(SparseArray<FormFieldReader> fields, int xmlRes) {
        // A resource id of 0 means there is no extra config. Any failure while loading is logged
        // and swallowed, and entries already put stay in the map.
        if (xmlRes == 0) {
            return;
        }
        try {
            NodeList nodes = RegistrationConfig.loadConfigXml(xmlRes);
            for (int i = 0, l = nodes.getLength(); i < l; ++i) {
                Element el = (Element) nodes.item(i);
                fields.put(Values.getResourceId(AppContainer.peekInstance().getAppContext(), "id", el.getAttribute("layout_id")), new FormFieldReader(el));
            }
        } catch (Exception e) {
            Logger.warn("RegistrationActivity", "no extra registration config");
            e.printStackTrace();
        }
    }

    public static void fillFields(SparseArray<FormFieldReader> configs, View view, int ... ids ) {
        for (int id :
                ids) {
            // Every id passed must have an entry in configs, since the result of get is used
            // without a null check.
            configs.get(id).setDefaultValue(getFieldText(view, id));
        }
    }
}
