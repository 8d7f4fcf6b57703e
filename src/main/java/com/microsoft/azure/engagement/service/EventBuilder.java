package com.microsoft.azure.engagement.service;

/**
 * Builds one event for the channel: the XmlMessage that goes into a log batch.
 */
public final class EventBuilder {

    private final XmlMessage message;

    public EventBuilder(final String name) {
        this.message = new XmlMessage(name);
    }

    public final void setAttribute(final String name, final String value) {
        message.setAttribute(name, value);
    }

    public final void setText(final String value, final boolean wrapped) {
        message.setText(value, wrapped);
    }

    public final void setGeoLocation(final LocationInfo location) {
        message.setGeoLocation(location.geoLocation);
    }

    final XmlMessage getMessage() {
        return message;
    }
}
