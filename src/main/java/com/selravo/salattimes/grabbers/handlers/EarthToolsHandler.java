/*
 * Collects the text of the localtime, dst, offset and utctime elements of a SAX parse into public
 * fields, parsing offset as a float. startElement opens a fresh buffer only for those four names,
 * characters appends to it, and endElement copies it to the matching field and drops it.
 */
package com.selravo.salattimes.grabbers.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EarthToolsHandler extends DefaultHandler {

	public String localtime;
	public String dst;
	public float offset;
	public String utctime;
	
	/**
	 * Non-null only while inside one of the four elements; characters may arrive in several
	 * chunks, so they accumulate here.
	 */
	public StringBuilder builder;

	public EarthToolsHandler() {

	}

	@Override
	public void characters(char[] ch, int start, int length)
		throws SAXException {
		if(builder != null) {
			builder.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		if(localName.equalsIgnoreCase("localtime")) {
			localtime = this.builder.toString();
			this.builder = null;
		} else if(localName.equalsIgnoreCase("dst")) {
			dst = this.builder.toString();
			this.builder = null;
		} else if(localName.equalsIgnoreCase("offset")) {
			try {
				offset =  Float.parseFloat(this.builder.toString());
			} catch(NumberFormatException e) {
				// Unparsable text, such as "abc", leaves offset at 0.
				offset = 0f;
			}
			this.builder = null;
		} else if(localName.equalsIgnoreCase("utctime")) {
			utctime = this.builder.toString();
			this.builder = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
		Attributes attributes) throws SAXException {
		if(localName.equalsIgnoreCase("localtime") ||
				localName.equalsIgnoreCase("dst") ||
				localName.equalsIgnoreCase("offset") ||
				localName.equalsIgnoreCase("utctime")) {
			this.builder = new StringBuilder();
		} else {
			this.builder = null;
		}
	}

}
