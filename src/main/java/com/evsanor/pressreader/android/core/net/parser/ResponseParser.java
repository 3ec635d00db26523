package com.evsanor.pressreader.android.core.net.parser;

import com.evsanor.pressreader.android.json.model.JsonMap;

/**
 * The parameter named stream is an already parsed JsonMap, not raw input.
 */
public interface ResponseParser<T> {
    T parse(JsonMap stream);
}
