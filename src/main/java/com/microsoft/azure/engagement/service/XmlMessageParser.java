/*
 * Builds an XmlMessage from an XML string. The root element supplies the name and attributes.
 * Every later event is then scanned for an x tag, a geoloc element with its countrycode, region
 * and locality children, and text. A geolocation, when found, becomes the body; otherwise the
 * collected text does, if there is any.
 */
package com.microsoft.azure.engagement.service;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlMessageParser {

    public static XmlMessage parse(final String xml) throws IOException, XmlPullParserException {

        final XmlPullParser parser = XmlFactory.getFactory().newPullParser();
        parser.setInput(new StringReader(xml));

        // root node
        parser.nextTag();
        // nextTag places the parser on the root start tag, whose name becomes the message name.
        final XmlMessage message = new XmlMessage(parser.getName());
        // attributes
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            // setAttribute trims values and throws IllegalArgumentException for whitespace-only
            // ones, so such an attribute stops parsing.
            message.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        // body or geolocation
        boolean wrapped = false;
        GeoLocation geoloc = null;
        final StringBuilder builder = new StringBuilder();
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    final String tagName = parser.getName();
                    // An x element in any namespace only marks the text as wrapped; its text is
                    // still collected by the TEXT case.
                    if ("x".equals(tagName)) {
                        wrapped = true;
                    } else {
                        final String namespace = parser.getNamespace();
                        // supports geoloc
                        if ("http://jabber.org/protocol/geoloc".equals(namespace)) {
                            if ("geoloc".equals(parser.getName())) {
                                geoloc = new GeoLocation();
                            } else if ("countrycode".equals(parser.getName())) {
                                // nextText consumes the child's text and its end tag, so that text
                                // never reaches the builder.
                                geoloc.setCountryCode(parser.nextText());
                            } else if ("region".equals(parser.getName())) {
                                geoloc.setRegion(parser.nextText());
                            } else if ("locality".equals(parser.getName())) {
                                geoloc.setLocality(parser.nextText());
                            }
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // All other text events are concatenated, including text outside any x element
                    // and whitespace between tags.
                    builder.append(parser.getText());
                    break;
            }

        }

        // A geolocation takes precedence, and any text collected alongside it is dropped.
        if (geoloc != null) {

            message.setGeoLocation(geoloc);

        } else if (builder.length() > 0) {

            message.setText(builder.toString(), wrapped);
        }

        return message;

    }

}
