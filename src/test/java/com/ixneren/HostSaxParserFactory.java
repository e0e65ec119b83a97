/*
 * Wraps one JDK factory, made namespace-aware in its constructor, and hands out its parsers.
 * Features are passed through, but settings such as namespace awareness or validation made on this
 * wrapper stay on the wrapper and never reach the parsers.
 */
package com.ixneren;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host setting (the javax.xml.parsers.SAXParserFactory property of the test run): Android's
 * default SAX parser reports localName, which the app's handlers read; the JDK's does so only
 * when namespace-aware, so this factory always hands out namespace-aware JDK parsers.
 */
public class HostSaxParserFactory extends SAXParserFactory {

    /**
     * newDefaultInstance ignores the system property, so it returns the JDK's own factory rather
     * than this class again.
     */
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public HostSaxParserFactory() {
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
