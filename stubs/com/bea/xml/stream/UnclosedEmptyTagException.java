// Replaces the exception of this name thrown by the maker's modified StAX parser, which no
// registry serves. Its location is a fixed snapshot taken when it is thrown.
package com.bea.xml.stream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * An empty-element tag has its "/" but no ">". The parser stands on it as on a start element;
 * its end element follows.
 */
public class UnclosedEmptyTagException extends XMLStreamException {

    public UnclosedEmptyTagException(String msg, Location loc) {
        super(msg, loc);
    }
}
