package com.microsoft.azure.engagement.service;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * An element that writes itself to an XmlSerializer, and can be turned into a standalone UTF-8
 * document.
 */
public abstract class XmlNode {

    protected abstract void serialize(XmlSerializer serializer);

    public final String toXml() {
        try {
            final StringWriter writer = new StringWriter();
            final XmlSerializer serializer = XmlFactory.getFactory().newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serialize(serializer);
            serializer.endDocument();
            return writer.toString();
        } catch (final Exception e) {
            throw new IllegalStateException("Cannot serialize " + getClass().getSimpleName(), e);
        }
    }
}
