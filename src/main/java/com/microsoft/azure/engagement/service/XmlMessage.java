/*
 * Models one element in the urn:ubikod:ermin:0 namespace, with trimmed string attributes and a
 * body, and writes it to an XmlSerializer. The body is either text, optionally wrapped in an x
 * child, or a GeoLocation. setText and setGeoLocation each clear the other body, so at most one is
 * serialized. XmlMessageParser builds instances of this class from XML strings.
 */
package com.microsoft.azure.engagement.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class XmlMessage extends XmlNode {

    private final String name;
    /**
     * A HashMap, so attributes are written in no particular order.
     */
    private final Map attributes = new HashMap();
    private String text;
    private boolean textWrapped;
    private GeoLocation geoloc;
    private Long timestamp;

    public XmlMessage(final String name) {
        this.name = name;
    }

    public final String getAttribute(final String localName) {
        return (String) attributes.get(localName);
    }

    /**
     * Null removes the attribute, and other values are trimmed, so " a " is stored as "a". A value
     * that is empty after trimming throws IllegalArgumentException and leaves any earlier value in
     * place.
     */
    public final void setAttribute(final String localName, final String value) {
        if (value == null) {
            attributes.remove(localName);
        } else {
            final String trimmed = value.trim();
            if (trimmed.length() > 0) {
                attributes.put(localName, trimmed);
            } else {
                throw new IllegalArgumentException("Whitespace only value is not allowed.");
            }
        }
    }

    public final void setText(final String value, final boolean wrapped) {
        this.text = value;
        this.textWrapped = wrapped;
        this.geoloc = null;
    }

    public final void setGeoLocation(final GeoLocation geoloc) {

        setText(null, false);
        this.geoloc = geoloc;
    }

    public final Long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    public final String getName() {
        return name;
    }

    @Override
    @SuppressWarnings("all")
    public final void serialize(final XmlSerializer serializer) {

        try {
            serializer.setPrefix("", "urn:ubikod:ermin:0");
            serializer.startTag("urn:ubikod:ermin:0", name);
            final Iterator iter = attributes.entrySet().iterator();
            while (iter.hasNext()) {
                final Map.Entry entry = (Map.Entry) iter.next();
                serializer.attribute(null, (String) entry.getKey(), (String) entry.getValue());
            }
            // For text hi with wrapped true, the body is written as a newline, then <x>hi</x>,
            // then a newline.
            if (text != null) {
                // carriage return required for kxmlserializer between attributes and text
                serializer.text("\n");
                if (textWrapped) {
                    serializer.startTag(null, "x");
                }
                serializer.text(text);
                if (textWrapped) {
                    serializer.endTag(null, "x");
                }
                serializer.text("\n");
            } else if (geoloc != null) {
                // The geolocation writes its own geoloc element, in the jabber geoloc namespace,
                // inside this element.
                geoloc.serialize(serializer);
            }
            serializer.endTag("urn:ubikod:ermin:0", name);
        } catch (final Throwable t) {
            // propagate unchanged, checked exceptions included
            throw XmlMessage.<RuntimeException>rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
