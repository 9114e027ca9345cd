// Replaces the exception of this name thrown by the maker's modified StAX parser, which no
// registry serves. Its location is a fixed snapshot taken when it is thrown.
package com.bea.xml.stream;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

/**
 * An entity reference with no ";". It starts at its "&".
 */
public class EntityRefException extends XMLStreamException {

    public EntityRefException(String msg, Location loc) {
        super(msg, loc);
    }
}
