// Replaces the exception of this name thrown by the maker's modified StAX parser, which no
// registry serves. Its location is a fixed snapshot taken when it is thrown.
package com.bea.xml.stream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * Markup that is cut short or out of place: a lone "<", a partial end tag, an end tag that
 * closes nothing open, or a comment, CDATA section or DOCTYPE left open.
 */
public class IncompleteMarkupException extends XMLStreamException {

    public IncompleteMarkupException(String msg, Location loc) {
        super(msg, loc);
    }
}
