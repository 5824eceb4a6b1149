/*
 * Installed on an XML parser, it turns recoverable errors such as schema violations into a thrown
 * SAXParseException, so callers see them the same way as malformed XML.
 */
package ca.almemex.identity.mdv.validate.saml;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Fails the parse on any error, schema errors included; warnings are only logged.
 */
public class ParsingErrorHandler implements ErrorHandler {

	private static final Logger LOG = LoggerFactory.getLogger(ParsingErrorHandler.class);

	@Override
	public void warning(SAXParseException exception) {
		LOG.warn("XML parsing warning: {}", exception.getMessage());
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		// Without this rethrow, a validating parser would report the error and carry on, returning
		// a document that breaks the schema.
		throw exception;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}
}
