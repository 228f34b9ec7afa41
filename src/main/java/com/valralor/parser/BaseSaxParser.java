/*
 * Turns an XML stream into a list of string maps through SAX callbacks. startElement opens a map
 * at each item element and a text buffer at each listed field inside it, characters fills the
 * buffer, and endElement stores the buffer under the field's qName or appends the finished map.
 * For <product><name>Ab</name><icon>i</icon></product> with fields name, identifier and icon, the
 * result is one map {name=Ab, icon=i}; a field that never appears gets no key.
 */
package com.valralor.parser;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a feed into one map per item element, keyed by the names of the item's field elements.
 * Subclasses name the item element and its fields.
 */
public abstract class BaseSaxParser extends DefaultHandler {
	private static final String TAG = BaseSaxParser.class.getSimpleName();

	private final String itemElement;
	private final List<String> fieldElements;

	private ArrayList<HashMap<String, String>> items;
	private HashMap<String, String> currentItem;
	private StringBuilder text;

	protected BaseSaxParser(String itemElement, String... fieldElements) {
		this.itemElement = itemElement;
		this.fieldElements = Arrays.asList(fieldElements);
	}

	/**
	 * Returns null when the stream cannot be read or parsed.
	 */
	public ArrayList<HashMap<String, String>> parse(InputStream stream) {
		items = new ArrayList<HashMap<String, String>>();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(stream, this);
		} catch (Exception e) {
			Log.e(TAG, "unable to parse feed: " + e.getMessage());
			items = null;
		}
		return items;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (itemElement.equals(qName)) {
			currentItem = new HashMap<String, String>();
		} else if (currentItem != null && fieldElements.contains(qName)) {
			// A field element outside an item opens no buffer, because currentItem is still null
			// there.
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			// SAX may split one element's text over several calls, so the pieces are appended
			// rather than assigned.
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (itemElement.equals(qName)) {
			items.add(currentItem);
			currentItem = null;
		} else if (text != null && fieldElements.contains(qName)) {
			currentItem.put(qName, text.toString());
			text = null;
		}
	}
}
