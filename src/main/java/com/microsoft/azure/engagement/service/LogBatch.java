/*
 * Serializes a batch of messages as one log element in the urn:ubikod:ermin:0 namespace, with each
 * entry written by its own serialize method and followed by a newline. Callers fill the batch
 * through the live list that getEntries returns.
 */
package com.microsoft.azure.engagement.service;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public final class LogBatch extends XmlNode {

    private final List entries = new LinkedList();

    public final List getEntries() {
        return entries;
    }

    @Override
    @SuppressWarnings("all")
    protected final void serialize(final XmlSerializer serializer) {

        try {
            serializer.setPrefix("", "urn:ubikod:ermin:0");
            serializer.startTag("urn:ubikod:ermin:0", "log");
            // carriage return required for kxmlserializer between attributes and text
            serializer.text("\n");
            final Iterator iter = entries.iterator();
            while (iter.hasNext()) {
                // Every entry must be an XmlMessage; any other object causes a ClassCastException
                // that propagates out of serialize.
                final XmlMessage entry = (XmlMessage) iter.next();
                entry.serialize(serializer);
                // carriage return required for kxmlserializer between attributes and text
                serializer.text("\n");
            }
            serializer.endTag("urn:ubikod:ermin:0", "log");
        } catch (final Throwable t) {
            // propagate unchanged, checked exceptions included
            throw LogBatch.<RuntimeException>rethrow(t);
        }
    }

    /**
     * Casting to the inferred RuntimeException lets checked exceptions such as IOException leave
     * serialize without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
