package com.microsoft.azure.engagement.service;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Geolocation element in the geoloc namespace, read back by XmlMessageParser.
 */
public final class GeoLocation extends XmlNode {

    private String countryCode;
    private String locality;
    private String region;

    public final String getCountryCode() {
        return countryCode;
    }

    public final void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public final String getLocality() {
        return locality;
    }

    public final void setLocality(final String locality) {
        this.locality = locality;
    }

    public final String getRegion() {
        return region;
    }

    public final void setRegion(final String region) {
        this.region = region;
    }

    @Override
    public final void serialize(final XmlSerializer serializer) {

        try {
            // carriage return required for kxmlserializer between attributes and text
            serializer.text("\n");
            // Binds geoloc as the default namespace here, so the unprefixed child elements are in
            // that namespace. The parser matches them by that namespace.
            serializer.setPrefix("", "http://jabber.org/protocol/geoloc");
            serializer.startTag("http://jabber.org/protocol/geoloc", "geoloc");
            // carriage return required for kxmlserializer between attributes and text
            serializer.text("\n");

            // Only non-null fields are written, always in this order. An unset field leaves no
            // element.
            writeElement(serializer, "countrycode", countryCode);
            writeElement(serializer, "region", region);
            writeElement(serializer, "locality", locality);

            // carriage return required for kxmlserializer between attributes and text
            serializer.text("\n");
            serializer.endTag("http://jabber.org/protocol/geoloc", "geoloc");
            // carriage return required for kxmlserializer between attributes and text
            serializer.text("\n");
        } catch (final Throwable t) {
            // propagate unchanged, checked exceptions included
            throw GeoLocation.<RuntimeException>rethrow(t);
        }
    }

    private static void writeElement(final XmlSerializer serializer, final String name, final String value) throws IOException {

        if (value != null) {
            // The null namespace leaves the child under the default namespace declared on geoloc
            // above.
            serializer.startTag(null, name);
            serializer.text(value);
            serializer.endTag(null, name);
            // carriage return required for kxmlserializer between attributes and text
            serializer.text("\n");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
