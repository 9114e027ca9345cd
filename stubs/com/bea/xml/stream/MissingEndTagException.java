// Replaces the exception of this name thrown by the maker's modified StAX parser, which no
// registry serves. Its location is a fixed snapshot taken when it is thrown.
package com.bea.xml.stream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * An open element is not closed. found is the name in the end tag that closes its parent instead,
 * or null when the text ends with elements still open.
 */
public class MissingEndTagException extends XMLStreamException {

    public final String found;

    public MissingEndTagException(String msg, Location loc, String found) {
        super(msg, loc);
        this.found = found;
    }
}
