/*
 * Parses an XML chat transcript with SAX and replays it into an IM chat window. parse feeds the
 * string to this handler. startDocument and endDocument bracket the replay with begin and end
 * system messages. Each chatitem element becomes one appendText call carrying its who attribute,
 * its when attribute parsed against a GMT-based pattern, and the text collected between its tags.
 * The current item's fields and the state flag are shared across the callbacks, so one instance
 * parses one document at a time.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.SimpleTimeZone;
import com.ibm.icu.util.TimeZone;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FreeJamTranscriptParser extends DefaultHandler {
	private final static String	DATE_PATTERN	= "yyyy.MM.dd HH:mm:ss z";
	private final static String	GMT_STRING		= "GMT";

	private SimpleDateFormat	sdf				= null;
	private TimeZone			tz				= null;

	// the IM Chat Handler
	private final ImChatWindowHandler imcwh;
	private final String theXML;

	private static final int IN_CHATITEM = 1;
	private String currentMessage = null;
	private String currentWho = null;
	private Date currentWhen = null;
	/**
	 * Holds IN_CHATITEM while inside a chatitem element and -1 everywhere else.
	 */
	private int state = -1;
	private final static Logger	logger	= Logger.getLogger(FreeJamTranscriptParser.class.getName());

	// constructor
	public FreeJamTranscriptParser(ImChatWindowHandler imcwh, String theXML) {
		super();
		this.imcwh = imcwh;
		this.theXML = theXML;
	}

	public void parse() {
		// A null string, or one without the chatitem substring, returns early, so not even the
		// begin and end markers are appended.
		if (theXML == null || theXML.indexOf("chatitem") == -1) {
			return;
		}

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which the element handlers
			// compare against.
			factory.setNamespaceAware(true);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(new InputSource(new StringReader(theXML)), this);
		} catch (ParserConfigurationException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		} catch (SAXException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		} catch (FactoryConfigurationError e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * SAX may deliver one element's text in several chunks, so the chunks are concatenated; text
	 * of any nested child is also collected while state is IN_CHATITEM.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (state == IN_CHATITEM) {
			currentMessage += new String(ch, start, length);
		}
	}

	public void endDocument() throws SAXException {
		imcwh.appendSystemMessage("--end transcript--");
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("chatitem".equals(localName)) {
			imcwh.appendText(null,
					currentWho,
					currentMessage,
					false,
					currentWhen,
					false,
					false,
					false,
					-1,
					false,
					null,
					-1L);
			// Resetting the state keeps text between items out of the next message.
			state = -1;
		}
	}

	public void startDocument() throws SAXException {
		imcwh.appendSystemMessage("--begin transcript--");
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("chatitem".equals(localName)) {
			currentMessage = "";
			// A time that cannot be parsed is logged and leaves the date null.
			currentWhen = parseString(attributes.getValue("when"));
			currentWho = attributes.getValue("who");
			state = IN_CHATITEM;
		}
	}

	public Date parseString(String line) {
		try {
			// The formatter and its GMT zone are built on first use and reused for every later
			// item.
			if (sdf == null) {
				sdf = new SimpleDateFormat(DATE_PATTERN);
				if (tz == null) {
					tz = SimpleTimeZone.getTimeZone(GMT_STRING);
				}
				sdf.setTimeZone(tz);
			}
			return sdf.parse(line);
		} catch (ParseException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		return null;
	}
}
