/*
 * Creates a renderer from the factory registered under a type string, and returns null when no
 * factory is registered for that type.
 */
package com.evsanor.pressreader.android.rendering;

import java.util.HashMap;

public class PageRendererRegistry {

    private static HashMap<String, PageRenderer.RendererFactory> factories = new HashMap<>();

    public static PageRenderer create(String type) {
        if (!factories.containsKey(type))
            return null;

        return factories.get(type).create();
    }
}
