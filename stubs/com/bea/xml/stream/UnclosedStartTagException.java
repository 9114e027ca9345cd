// Replaces the exception of this name thrown by the maker's modified StAX parser, which no
// registry serves. Its location is a fixed snapshot taken when it is thrown.
package com.bea.xml.stream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * A start tag reaches the next "<" or the end of the text before its ">". The parser stands on
 * it as on a start element.
 */
public class UnclosedStartTagException extends XMLStreamException {

    public UnclosedStartTagException(String msg, Location loc) {
        super(msg, loc);
    }
}
