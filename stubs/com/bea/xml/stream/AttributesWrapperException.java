// Replaces the exception of this name thrown by the maker's modified StAX parser, which no
// registry serves. Its location is a fixed snapshot taken when it is thrown.
package com.bea.xml.stream;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * Carries the attribute errors of one start tag. The parser stands on the tag as on a start
 * element.
 */
public class AttributesWrapperException extends XMLStreamException {

    private final List exceptions;

    public AttributesWrapperException(String msg, Location loc, List exceptions) {
        super(msg, loc);
        this.exceptions = exceptions;
    }

    /**
     * The XMLStreamExceptions, one for each error, in document order.
     */
    public Iterator getExceptions() {
        return exceptions.iterator();
    }
}
