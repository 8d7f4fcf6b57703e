/*
 * Creates the pull-parser factory lazily, once, and hands the same instance to every later caller.
 */
package com.microsoft.azure.engagement.service;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The shared, namespace-aware pull parser and serializer factory.
 */
public final class XmlFactory {

    private static XmlPullParserFactory factory;

    /**
     * Synchronized so two first callers cannot each build a factory; if newInstance throws, the
     * field stays null and the next call tries again.
     */
    public static synchronized XmlPullParserFactory getFactory() throws XmlPullParserException {
        if (factory == null) {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
        }
        return factory;
    }
}
