/*
 * Wraps Html.fromHtml so a custom tag handler receives each tag's SAX attributes. A marker tag is
 * put in front of the HTML; when Html's parser passes it to the bridge as an unknown tag, the
 * bridge installs itself as the reader's content handler. From then on every start and end tag
 * goes to the custom handler first and reaches Html's handler only if it is not claimed, while all
 * other parser events pass straight through.
 */
package com.garvavia.edu.lltexam.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Html.fromHtml 的扩展：自定义标签处理器可以读到标签的属性
 */
public abstract class AttributeUtils {

    public interface TagHandler {
        /**
         * @return true 表示标签已处理，不再交给 Html 的默认处理
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    private static final String INJECT_TAG = "inject_attribute_handler";

    public static Spanned fromHtml(String html, TagHandler handler) {
        // The marker is self-closing and first, so the bridge takes over before any real tag is
        // parsed; no image getter is given.
        return Html.fromHtml("<" + INJECT_TAG + "/>" + html, null, new HandlerBridge(handler));
    }

    /**
     * 按名称（不区分大小写）取属性值，没有时返回 null
     */
    public static String getAttributeValue(Attributes attributes, String name) {
        // Closing tags are reported with null attributes, which yields null here.
        if (attributes == null) {
            return null;
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            // Compares local names, ignoring case, and returns the first match.
            if (name.equalsIgnoreCase(attributes.getLocalName(i))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    /**
     * 遇到注入的标签时接管解析器的 ContentHandler，之后每个标签先交给 handler
     */
    private static class HandlerBridge implements Html.TagHandler, ContentHandler {
        private final TagHandler handler;
        /**
         * Html's own content handler, null until the marker is seen.
         */
        private ContentHandler wrapped;
        private Editable output;

        HandlerBridge(TagHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // The swap happens once; the marker's closing tag later reaches Html, which hands it
            // back here, and the already set wrapped makes it a no-op.
            if (wrapped == null && tag.equalsIgnoreCase(INJECT_TAG)) {
                this.output = output;
                wrapped = xmlReader.getContentHandler();
                xmlReader.setContentHandler(this);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // An unclaimed tag goes to Html's handler, so built-in tags keep their default
            // formatting and unknown ones come back to handleTag, which does nothing once wrapped
            // is set.
            if (!handler.handleTag(true, localName, output, atts)) {
                wrapped.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (!handler.handleTag(false, localName, output, null)) {
                wrapped.endElement(uri, localName, qName);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            wrapped.setDocumentLocator(locator);
        }

        @Override
        public void startDocument() throws SAXException {
            wrapped.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            wrapped.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            wrapped.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            wrapped.endPrefixMapping(prefix);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text passes through unchanged, so Html still writes it into the output.
            wrapped.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            wrapped.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            wrapped.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            wrapped.skippedEntity(name);
        }
    }
}
