package com.evsanor.pressreader.android.core.net.parser;

import com.evsanor.pressreader.android.util.xml.XmlNode;

/**
 * The parameter named stream is an already parsed XmlNode, not raw input.
 */
public interface ResponseParser<T> {
    T parse(XmlNode stream);
}
