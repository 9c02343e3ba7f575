/*
 * Turns a payload element from an XMPP stream into a flat element holding one string value per
 * child, keyed by the child's tag name. Smack calls parse with the parser on the payload's start
 * tag. Parsing stops on the payload's own closing tag and leaves the parser there, and any parse
 * error yields null instead of an exception.
 */
package com.alsavex.messenger.xmpp.pubsub;

import com.alsavex.common.library.Log2;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the payload extension element
 * 
 */
public class PayloadProvider extends ExtensionElementProvider {

	private static final String TAG = PayloadProvider.class.getSimpleName();

	public PayloadProvider() {
		super();
	}

	@Override
	public Element parse(XmlPullParser parser, int depth)
			throws XmlPullParserException, IOException, SmackException {
		return parsePayload(parser, depth);
	}

	public DefaultExtensionElement parsePayload(XmlPullParser parser, int depth) {
		String tagName = parser.getName();
		String namespace = parser.getNamespace();
		DefaultExtensionElement element = null;
		
		try {
			// reads child elements until the closing tag at the starting depth
			int level = parser.getDepth();
			// The result takes the outer tag's name and namespace, so it reports itself as the
			// same element that was registered.
			element = new DefaultExtensionElement(tagName, namespace);
			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (parser.isEmptyElementTag()) {
						// A child written as <x/> is stored as an empty string. Its following
						// END_TAG is one level deeper than level, so the loop goes on.
						element.setValue(name, "");
					}
					else if (parser.next() == XmlPullParser.TEXT) {
						// Only text that directly follows the child's start tag is kept.
						element.setValue(name, parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					// Child closing tags sit one level deeper, so if the payload opens at depth 3,
					// its children close at 4 and only the payload's own closing tag matches.
					if (parser.getDepth() == level) {
						done = true;
					}
					break;
				}
			}
		}
		catch (Exception e) {
			Log2.error(TAG, "Error parsing payload " + e);
			// Callers get null rather than a partly filled element.
			element = null;
		}
		
		return element;
	}
}
