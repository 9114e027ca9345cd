/*
 * Builds a model of an XML document open in an Eclipse editor by reparsing the whole text with a
 * StAX pull parser after every change. Each tag, attribute, namespace declaration, text run,
 * comment and error region becomes an XmlDocObject. The objects go into two sorted sets, one by
 * offset and one by depth then offset, and are linked to their owning start tag, matching end tag
 * and preceding object, so callers can walk children, attributes and neighbours. Start tags are
 * typed against the provider's schema type system, and names it cannot resolve are collected.
 * During each reparse a single restyle region grows around objects touching the edit;
 * documentAboutToBeChanged must empty it before documentChanged2 runs, and connect must run first
 * so a document and model exist.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import com.bea.xml.stream.AttributesWrapperException;
import com.bea.xml.stream.ConfigurationContextBase;
import com.bea.xml.stream.EntityRefException;
import com.bea.xml.stream.IncompleteMarkupException;
import com.bea.xml.stream.MXParser;
import com.bea.xml.stream.MissingEndTagException;
import com.bea.xml.stream.MissingStartTagPrefixException;
import com.bea.xml.stream.UnclosedEmptyTagException;
import com.bea.xml.stream.UnclosedPIException;
import com.bea.xml.stream.UnclosedStartTagException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.XMLEvent;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.EclipseDocumentReader;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitionerExtension;
import org.eclipse.jface.text.IDocumentPartitionerExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TypedPosition;

public class XMLPartitioner implements IDocumentPartitioner, 
                    IDocumentPartitionerExtension, IDocumentPartitionerExtension2
{
    public static final String XML_PARTITIONER_ID= ".xmlObjPosition"; //$NON-NLS-1$

    /**
     * Typesafe enumeration of object kinds. Constants are compared by reference throughout, so the
     * name string matters only for toString and getType output.
     */
    private static class TokenType {

        public static final TokenType STARTDOC = new TokenType("startdoc"); //$NON-NLS-1$

        public static final TokenType START = new TokenType("start"); //$NON-NLS-1$

        public static final TokenType ENDDOC = new TokenType("enddoc"); //$NON-NLS-1$

        public static final TokenType END = new TokenType("end"); //$NON-NLS-1$

        public static final TokenType ATTRNAME = new TokenType("attrname"); //$NON-NLS-1$

        public static final TokenType ATTRVAL = new TokenType("attrval"); //$NON-NLS-1$

        public static final TokenType COMMENT = new TokenType("comment"); //$NON-NLS-1$

        public static final TokenType NSNAME = new TokenType("nsname"); //$NON-NLS-1$

        public static final TokenType NSVAL = new TokenType("nsval"); //$NON-NLS-1$

        public static final TokenType PROCINST = new TokenType("procinst"); //$NON-NLS-1$

        public static final TokenType TEXT = new TokenType("text"); //$NON-NLS-1$

        public static final TokenType CDATA = new TokenType("cdata"); //$NON-NLS-1$

        public static final TokenType INCOMPLETE_MARKUP = new TokenType("incomplete_markup"); //$NON-NLS-1$

        public static final TokenType UNCLOSED_START_TAG = new TokenType("unclosed_start_tag"); //$NON-NLS-1$

        public static final TokenType UNCLOSED_EMPTY_START_TAG = new TokenType("unclosed_start_tag"); //$NON-NLS-1$

        public static final TokenType UNCLOSED_PI = new TokenType("unclosed_pi"); //$NON-NLS-1$

        public static final TokenType UNCLOSED_ENTITYREF = new TokenType("unclosed_entity_ref"); //$NON-NLS-1$

        public static final TokenType INCOMPLETE_ATTRIBUTE = new TokenType("incomplete_attribute"); //$NON-NLS-1$

        public static final TokenType UNMATCHED_START = new TokenType("unmatched_start"); //$NON-NLS-1$

        public static final TokenType UNCLOSED_UNMATCHED_START = new TokenType("unclosed_unmatched_start"); //$NON-NLS-1$

        public static final TokenType EMPTY_ELEMENT = new TokenType("empty_element"); //$NON-NLS-1$

        private final String name;

        TokenType(String n) {
            name = n;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * A TypedPosition that can also be handed out as an ITypedRegion; computePartitioning and
     * getPartition return these, ordered by offset.
     */
    private static class TypedPositionRegion extends TypedPosition implements ITypedRegion, Comparable {

        TypedPositionRegion(int o, int l, String t) {
            super(o, l, t);
        }

        public int compareTo(Object o) {
            return offset - ((IRegion)o).getOffset();
        }
    }

    /**
     * Converts a zero-based line and column to a document offset, clamping the column into 0..line
     * length. For a line starting at offset 40 with length 10, col 15 clamps to 10 and gives 50,
     * and col -2 gives 40. An out-of-range line, or a BadLocationException (which is logged),
     * yields -1.
     */
    public static int calcOffset(IDocument doc, final int line, final int col) {
        int ret = -1;
        try {
            if ((line >= 0) && (line < doc.getNumberOfLines())) {
                int lineEnd = doc.getLineLength(line);
                int c = col;
                if (col < 0)
                    c = 0;
                else
                    if (col >= lineEnd)
                        c = lineEnd;
                ret = doc.getLineOffset(line) + c;
            }
        } catch (BadLocationException e) {
            OXFAppPlugin.log(e, null);
        }
        return ret;
    }

    /**
     * Grows p to the smallest span covering both itself and (o, l). A negative offset marks p as
     * empty, so the first call just copies. For p = (10, 5) and (20, 3): s = 10, e = 23, and p
     * becomes (10, 13).
     */
    private static void addToPosition(Position p, int o, int l) {
        if (p.offset < 0) {
            p.offset = o;
            p.length = l;
        } else {
            int s = Math.min(o, p.offset);
            int e = Math.max(o + l, p.offset + p.length);
            p.offset = s;
            p.length = e - s;
        }
    }

    /**
     * One parsed piece of the document. It is an inner class so that its iterators and lookups can
     * reach the enclosing partitioner's byOffset, byDepth, doc and docProvider. Equality and
     * hashing use offset and length, while ordering uses offset alone.
     */
    public class XmlDocObject implements Comparable, ITypedRegion  {

        private TokenType tokenType; // type of of this
                                     // portion of doc

        private SchemaType schemaType; // null unless START

        private XmlDocObject startTag; // the enclosing or owning start tag

        private XmlDocObject previousByOffset; // The XML object which precedes
        // this XML doc object in the doc

        private XmlDocObject endTag; // only valid if START

        private QName name; // set for tags and attributes

        /**
         * Start in the document. STARTDOC uses Integer.MIN_VALUE and ENDDOC Integer.MAX_VALUE for
         * both offset and length, which puts them at the ends of byOffset.
         */
        private int offset;

        private int length;

        /**
         * Parser depth when the object was made; together with offset it is the key of byDepth.
         */
        private int depth;

        private NamespaceContext nsContext; // only valid if START

        public int hashCode() {
            return offset; // consistent with equals, which compares offset
                           // and length
        }

        public Iterator attributeIterator() {
            // Attributes lie inside their start tag's span, so they sort directly after it in
            // byOffset. Iteration stops at the first non-attribute, without checking owners.
            Set sub = byOffset.tailSet(this);
            Iterator itr = sub.iterator();
            itr.next(); // Skip past this elem
            Iterator ret = new Iterator() {

                // Reads one object ahead so hasNext can answer without advancing. Once nextObj
                // yields null, iteration is over for good, since next throws before nextObj is
                // called again.
                XmlDocObject peek = nextObj();

                XmlDocObject nextObj() {
                    XmlDocObject retObj;
                    if (itr.hasNext()) {
                        XmlDocObject nxt = (XmlDocObject) itr.next();
                        retObj = nxt.isAnyAttr() ? nxt
                                : null;
                    } else
                        retObj = null;
                    return retObj;
                }

                public boolean hasNext() {
                    if (peek != null)
                        return true;
                    return false;
                }

                public Object next() {
                    if (peek == null)
                        throw new NoSuchElementException();
                    XmlDocObject retObj = peek;
                    peek = nextObj();
                    return retObj;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
            return ret;
        }

        public Iterator elementIterator() {
            // A probe that is never added to either set; it serves only as the search key for
            // tailSet.
            XmlDocObject tst = new XmlDocObject();
            tst.offset = offset;
            // The search starts in byDepth at depth + 1 and this tag's offset, so only objects one
            // level down and at or after this tag are visited.
            tst.depth = depth + 1;
            Set sub = byDepth.tailSet(tst);
            Iterator itr = sub.iterator();
            Iterator ret = new Iterator() {

                XmlDocObject peek = nextObj();

                XmlDocObject nextObj() {
                    XmlDocObject nxt;
                    XmlDocObject retObj = null;
                    // Objects at the child depth that are not start tags are passed over. The
                    // first start tag owned by another element ends the walk, because past this
                    // element's children, start tags at that depth belong to other parents. For
                    // <a><b/><c/></a><d><e/></d>, a yields b and c, then meets e, whose owner is
                    // d, and stops.
                    while (itr.hasNext()
                            && (retObj == null)) {
                        nxt = (XmlDocObject) itr.next();
                        if (!nxt.isStart())
                            continue;
                        if (nxt.getStartTag() == XmlDocObject.this)
                            retObj = nxt;
                        else
                            break;
                    }
                    return retObj;
                }

                public boolean hasNext() {
                    if (peek != null)
                        return true;
                    return false;
                }

                public Object next() {
                    if (peek == null)
                        throw new NoSuchElementException();
                    XmlDocObject retObj = peek;
                    peek = nextObj();
                    return retObj;
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
            return ret;
        }

        /**
         * Null-safe comparison of this object's schema type with st; two untyped objects compare
         * equal.
         */
        public boolean typeEquals(SchemaType st) {
            return (schemaType == null) ? (st == null)
                    : schemaType.equals(st);
        }

        /**
         * Narrower than isAnyAttr: it covers only ordinary attribute names and values, leaving out
         * namespace declarations and incomplete attributes.
         */
        boolean isAttr() {
            if ((tokenType == TokenType.ATTRNAME)
                    || (tokenType == TokenType.ATTRVAL))
                return true;
            return false;
        }

        /**
         * True for every start-like kind (including empty, unclosed and unmatched) and for END.
         */
        boolean isTag() {
            if (isStart() || (tokenType == TokenType.END))
                return true;
            return false;
        }

        /**
         * Both ends are strict. For an object covering 10..20 (offset 10, length 10), (11, 8)
         * ending at 19 is contained, but (10, 5) and (11, 9) ending at 20 are not.
         */
        boolean contains(int o, int l) {
            if ((getOffset() < o)
                    && (((o + l) < (getOffset() + getLength()))))
                return true;
            return false;
        }

        boolean contains(XmlDocObject o) {
            return contains(o.offset, o.length);
        }

        boolean sameName(QName otherName) {
            return (name == null) ? (otherName == null)
                    : name.equals(otherName);
        }

        boolean sameSchemaType(SchemaType otherType) {
            return (schemaType == null) ? (otherType == null)
                    : schemaType.equals(otherType);
        }

        /**
         * Start tags use their own namespace context; any other object uses its owning start
         * tag's. An object with no owner gets an empty iterator.
         */
        public Iterator getPrefixes(String uri) {
            XmlDocObject xo = isStart() ? this
                    : startTag;
            Iterator ret = (xo == null) ? Collections.EMPTY_SET
                    .iterator() : xo.nsContext.getPrefixes(uri);
            return ret;
        }

        /**
         * The identity hash tells apart objects that equals treats as the same, which is useful
         * when reading dumps from logState.
         */
        public String toString() {
            return new StringBuffer(String.valueOf(getOffset())).append(
                    " ").append(getLength()).append(" ").append(tokenType)
                    .append(" ").append(name).append(" ").append(getType())
                    .append(" ").append(System.identityHashCode(this))
                    .toString();
        }

        /**
         * Compares rather than subtracts, so the MIN_VALUE and MAX_VALUE offsets of STARTDOC and
         * ENDDOC still order correctly. Length is ignored, so byOffset keeps at most one object
         * per offset even though equals also checks length.
         */
        public int compareTo(Object o) {
            int lhsOffset = getOffset();
            int rhsOffset = ((IRegion) o).getOffset();
            int ret;
            if (lhsOffset == rhsOffset)
                ret = 0;
            else if (lhsOffset < rhsOffset)
                ret = -1;
            else
                ret = 1;
            return ret;
        }

        /**
         * Attribute names and values get fixed labels. Otherwise the schema type's string is used
         * if there is one. An end tag with no type of its own borrows its start tag's, so </item>
         * reports the same type as its <item>. Only untyped objects fall back to the token type's
         * name.
         */
        public String getType() {
            String ret;
            if (tokenType == TokenType.ATTRNAME)
                ret = "AttributeName"; //$NON-NLS-1$
            else
                if (tokenType == TokenType.ATTRVAL)
                    ret = "AttributeValue"; //$NON-NLS-1$
                else
                    if (schemaType != null)
                        ret = schemaType.toString();
                    else
                        if (isEnd() && (startTag != null))
                            ret = startTag.getType();
                        else
                            ret = tokenType.toString();
            return ret;
        }

        public XmlDocObject getStartTag() {
            return startTag;
        }

        public IDocument getDoc() {
            return doc;
        }

        /**
         * Asks the document provider which file backs the current document.
         */
        public IFile getFile() {
            return docProvider.getFile(doc);
        }

        /**
         * Calls equals on qn, so qn must not be null; an object with a null name simply returns
         * false.
         */
        public boolean nameEquals(QName qn) {
            return qn.equals(name);
        }

        public QName getName() {
            return name;
        }

        /**
         * Scans forward from this start tag in offset order while objects are still attribute-like
         * and owned by this tag. It returns the first ATTRVAL whose copied name matches, minus its
         * first and last characters. For a value region "abc" at offset 30 with length 5,
         * doc.get(31, 3) yields abc. Returns null on no match or on a BadLocationException.
         */
        public String getAttribVal(QName qn) {
            Set tail = byOffset.tailSet(this);
            Iterator itr = tail.iterator();
            itr.next(); // Skip first elem (this)

            String ret = null;
            while (itr.hasNext()) {
                XmlDocObject nxt = (XmlDocObject) itr.next();
                if (nxt.getStartTag() != this)
                    break;
                if (nxt.isAnyAttr()) {
                    if ((nxt.tokenType == TokenType.ATTRVAL)
                            && nxt.nameEquals(qn)) {
                        try {
                            // we'll trim off the delimitting quote
                            // characters
                            int os = nxt.getOffset();
                            int len = nxt.getLength();
                            ret = doc.get(os + 1, len - 2);
                        } catch (BadLocationException e) {
                            OXFAppPlugin.log(e, null);
                        }
                        break;
                    }
                } else {
                    break;
                }
            }
            return ret;
        }

        /**
         * Matches hashCode: objects with equal offset and length are equal even when they are
         * different instances of different kinds.
         */
        public boolean equals(Object rhs) {
            boolean ret = (this == rhs);
            if (ret == false) {
                ret = rhs instanceof XmlDocObject;
                if (ret) {
                    XmlDocObject rhsObj = (XmlDocObject) rhs;
                    ret = ((getOffset() == rhsObj.getOffset()) && (getLength() == rhsObj
                            .getLength()));
                }
            }
            return ret;
        }

        public XmlDocObject getEndTag() {
            return endTag;
        }

        public SchemaType getSchemaType() {
            return schemaType;
        }

        /**
         * Covers everything the parser places inside a start tag's attribute list: names, values,
         * namespace names and values, and names with no value.
         */
        public boolean isAnyAttr() {
            if ((tokenType == TokenType.ATTRNAME)
                    || (tokenType == TokenType.ATTRVAL)
                    || (tokenType == TokenType.NSNAME)
                    || (tokenType == TokenType.NSVAL)
                    || (tokenType == TokenType.INCOMPLETE_ATTRIBUTE))
                return true;
            return false;
        }

        public boolean isText() {
            if (tokenType == TokenType.TEXT)
                return true;
            return false;
        }

        public boolean isStartDoc() {
            if (tokenType == TokenType.STARTDOC)
                return true;
            return false;
        }

        public boolean isEndDoc() {
            if (tokenType == TokenType.ENDDOC)
                return true;
            return false;
        }

        public boolean isComment() {
            if (tokenType == TokenType.COMMENT)
                return true;
            return false;
        }

        public boolean isProcInst() {
            if ((tokenType == TokenType.PROCINST)
                    || (tokenType == TokenType.UNCLOSED_PI))
                return true;
            return false;
        }

        public boolean isUnclosedEntityRef() {
            if (tokenType == TokenType.UNCLOSED_ENTITYREF)
                return true;
            return false;
        }

        public boolean isAttrVal() {
            if (tokenType == TokenType.ATTRVAL)
                return true;
            return false;
        }

        /**
         * EMPTY_ELEMENT is assigned in parse when an end event arrives without the offset moving
         * past the start tag; an unclosed empty tag also counts.
         */
        public boolean isEmpty() {
            if ((tokenType == TokenType.EMPTY_ELEMENT)
                    || (tokenType == TokenType.UNCLOSED_EMPTY_START_TAG))
                return true;
            return false;
        }

        public boolean isEnd() {
            if (tokenType == TokenType.END)
                return true;
            return false;
        }

        /**
         * makeObj uses this test to decide whether an object is pushed on the start stack,
         * schema-typed and given attribute objects.
         */
        public boolean isStart() {
            if ((tokenType == TokenType.START)
                    || (tokenType == TokenType.UNCLOSED_START_TAG)
                    || (tokenType == TokenType.UNMATCHED_START)
                    || (tokenType == TokenType.UNCLOSED_UNMATCHED_START)
                    || (tokenType == TokenType.EMPTY_ELEMENT)
                    || (tokenType == TokenType.UNCLOSED_EMPTY_START_TAG))
                return true;
            return false;
        }

        /**
         * parse's final step stretches a trailing unclosed object to the end of the document.
         */
        public boolean isUnclosed() {
            if ((tokenType == TokenType.UNCLOSED_EMPTY_START_TAG)
                    || (tokenType == TokenType.UNCLOSED_PI)
                    || (tokenType == TokenType.UNCLOSED_START_TAG)
                    || (tokenType == TokenType.UNCLOSED_UNMATCHED_START))
                return true;
            return false;
        }

        public boolean isIncompleteMarkup() {
            if (tokenType == TokenType.INCOMPLETE_MARKUP)
                return true;
            return false;
        }

        public boolean isUnclosedStartTag() {
            if ((tokenType == TokenType.UNCLOSED_START_TAG)
                    || (tokenType == TokenType.UNCLOSED_UNMATCHED_START)
                    || (tokenType == TokenType.UNCLOSED_EMPTY_START_TAG))
                return true;
            return false;
        }

        public boolean isIncompleteAttribute() {
            if (tokenType == TokenType.INCOMPLETE_ATTRIBUTE)
                return true;
            return false;
        }

        /**
         * Set by makeUnmatchedStart; parse's final pass checks it so no start tag is converted
         * twice.
         */
        public boolean isUnmatchedStart() {
            if ((tokenType == TokenType.UNMATCHED_START)
                    || (tokenType == TokenType.UNCLOSED_UNMATCHED_START))
                return true;
            return false;
        }

        /**
         * Four cases, depending on whether the query and this object have length. With this at
         * (10, 5), query (14, 3) overlaps, while point query (15, 0) does not, since 15 is not
         * below the end at 15. A zero-length object at 10 matches point 10 and any query range
         * that starts at or before 10 and ends after it.
         */
        public boolean overlapsWith(int o, int l) {
            int end = o + l;
            int thisEnd = getOffset() + getLength();
            if (l > 0) {
                // We have to check for overlap between two intervals

                if (getLength() > 0) {
                    if ((getOffset() < end) && (o < thisEnd))
                        return true;
                    return false;
                } else
                    if ((o <= getOffset()) && (getOffset() < end))
                        return true;
                    return false;
            } else {
                // We have to check to see if o is inside an interval
                if (getLength() > 0) {
                    if ((getOffset() <= o) && (o < thisEnd))
                        return true;
                    return false;
                } else {
                    if (getOffset() == o)
                        return true;
                    return false;
                }
            }
        }

        public int getOffset() {
            return offset;
        }

        /**
         * Written directly by the partitioner when merging text events and stretching unclosed
         * objects; callers can also resize an object through here.
         */
        public void setLength(int l) {
            length = l;
        }

        public int getLength() {
            return length;
        }

        /**
         * Length of the name as written, prefix:local. xs:element gives 2 + 1 + 7 = 10, and item
         * with no prefix gives 4. Objects with no name report 0.
         */
        public int getNameLength() {
            int ret = 0;
            if (name != null) {
                String pfx = name.getPrefix();
                int pfxLen = pfx.length();
                if (pfxLen != 0) {
                    ret += pfxLen;
                    ++ret; // the ':' separator
                }
                String lcl = name.getLocalPart();
                ret += lcl.length();
            }
            return ret;
        }

        public int getDepth() {
            return depth;
        }

        /**
         * The link is set when the object is created, so it follows creation order, which for
         * parsed content is document order.
         */
        public XmlDocObject getPrevious() {
            return previousByOffset;
        }
    }

    // A single region that is kept and mutated in place rather than
    // replaced; it describes the part of the text that needs restyling.
    private final PositionRegion restyleRegion = new PositionRegion(0, 0);

    /**
     * First start tag created in the latest parse; documentChanged2 clears it before reparsing.
     */
    private XmlDocObject rootStart = null;

    /**
     * Throwables collected while parsing. documentChanged2 clears the list, and logState dumps it.
     */
    private final ArrayList errs = new ArrayList();

    /**
     * Set by connect; every parse and query reads it.
     */
    private IDocument doc;

    /**
     * Ordered by XmlDocObject.compareTo, so by offset alone.
     */
    private TreeSet byOffset = new TreeSet(); // This is a SortedSet of the
                                              // XmlDocObjects by offset

    private HashSet unknownNames = new HashSet(); // Names of elements not
                                                    // found in the type system.

    private TreeSet entities = new TreeSet(); // Names of entities known in the
                                                // document.

    class DepthFirstComparator implements Comparator {

        public int compare(Object lhs, Object rhs) {
            XmlDocObject lhsObj = (XmlDocObject) lhs;
            XmlDocObject rhsObj = (XmlDocObject) rhs;
            int ret;
            // Orders by depth, then by offset. Two objects at the same depth and offset count as
            // one in byDepth.
            if (lhsObj.depth == rhsObj.depth)
                if (lhsObj.offset == rhsObj.offset)
                    ret = 0;
                else
                    if (lhsObj.offset < rhsObj.offset)
                        ret = -1;
                    else
                        ret = 1;
            else
                if (lhsObj.depth < rhsObj.depth)
                    ret = -1;
                else
                    ret = 1;
            return ret;
        }
    }

    // All XmlDocObjects, ordered by depth and then by offset
    private final TreeSet byDepth = new TreeSet(new DepthFirstComparator());

    /**
     * Supplies the schema factory for each Scan and maps the document to its file.
     */
    private final IXMLDocumentProvider docProvider;

    /**
     * A mutable copy of the latest change event. addObj grows the restyle region only while
     * processed is false.
     */
    private static class PendingDocumentEvent extends DocumentEvent {

        boolean processed;

        PendingDocumentEvent() {
        }
    }

    /**
     * A single instance reused for every change; documentChanged2 copies the event's fields into
     * it before reparsing.
     */
    private final PendingDocumentEvent pendingEvent = new PendingDocumentEvent();

    public XMLPartitioner(IXMLDocumentProvider dp) {
        docProvider = dp;
    }

    /**
     * Parser subclass that accepts a Reader directly. Every Scan builds its own parser, so
     * setInput runs once per parse, and the declaration check needs the reader already installed.
     */
    static class StaxParser extends MXParser {

        public void setInput(Reader rdr) throws XMLStreamException {
            reset();
            this.reader = rdr;
            checkForXMLDecl();
        }
    }

    /**
     * Holds the state of one parse: the stack of open start tags, the parser, the offset where the
     * last object ended, the last object created and the dirty ancestor. A new Scan is built for
     * every parse.
     */
    private class Scan {

        /**
         * Open start tags, innermost first (addFirst and getFirst).
         */
        final LinkedList strtStck = new LinkedList();

        final SchemaFactory sf;

        final SchemaTypeSystem typeSys;

        final StaxParser stx;

        XmlDocObject dirtyAncestor; // Start tag whose namespace declarations
                                    // overlap the change; objects it owns are
                                    // added to the restyle region.
        int pos;

        /**
         * Most recently created object; it becomes the previousByOffset of the next one.
         */
        XmlDocObject prv;

        /**
         * Entity references stay unreplaced, so they arrive as their own events and are folded
         * into text. Coalescing merges adjacent character data into fewer events.
         */
        Scan() {
            ConfigurationContextBase cfg = new ConfigurationContextBase();
            cfg.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES,
                    Boolean.FALSE);
            cfg.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);

            sf = docProvider.getSchemaFactory();
            typeSys = sf.getTypeSystem();
            stx = new StaxParser();
            stx.setConfigurationContext(cfg);
        }

        /**
         * Innermost open start tag, or null when none is open.
         */
        private XmlDocObject getStart() {
            XmlDocObject ret = (strtStck.size() > 0) ? (XmlDocObject) strtStck
                    .getFirst()
                    : null;
            return ret;
        }

        /**
         * Converts a start tag into an unmatched start tag. In the case of an
         * unclosed start tag, we'll convert it into an unclosed, unmatched
         * start tag.
         */
        private void makeUnmatchedStart(XmlDocObject strtTag) {
            if (strtTag != null) {
                assert (strtTag.tokenType == TokenType.START)
                        || (strtTag.tokenType == TokenType.UNCLOSED_START_TAG);
                if (strtTag.tokenType == TokenType.UNCLOSED_START_TAG)
                    strtTag.tokenType = TokenType.UNCLOSED_UNMATCHED_START;
                else
                    strtTag.tokenType = TokenType.UNMATCHED_START;
            }
        }

        /**
         * Every object goes into both indexes. Both are TreeSets ruled by comparators, so byOffset
         * keeps one object per offset and byDepth one per depth and offset. An add that collides with
         * an existing entry leaves that entry in place and drops the new one.
         */
        void addObj(XmlDocObject xo) {
            byOffset.add(xo);
            byDepth.add(xo);
            // Objects with the STARTDOC/ENDDOC offsets (MIN_VALUE or
            // MAX_VALUE) are never added to the restyle region.
            if ((xo.offset != Integer.MIN_VALUE)
                    && (xo.offset != Integer.MAX_VALUE)
                    && (pendingEvent.processed == false))
            {
                // Every object owned by the dirty ancestor is added wherever it lies: its
                // attributes, direct children, text and its end tag. Deeper descendants are not,
                // since their owner is a child. This lasts until that end tag clears dirtyAncestor
                // in makeObj.
                if ((dirtyAncestor != null) && (dirtyAncestor == xo.startTag)) {
                    XMLPartitioner.addToPosition(restyleRegion, xo.offset,
                            xo.length);
                } else
                    if (((xo.offset + xo.length) >= pendingEvent.fOffset)
                            && ((pendingEvent.fOffset + ((pendingEvent.fText == null) ? 0
                                    : pendingEvent.fText.length())) >= xo.offset)) {
                        // The object overlaps or touches the inserted text, which is where the
                        // change lies in the reparsed document.
                        XmlDocObject toAdd;
                        // A touched namespace declaration widens to its whole start tag, and the
                        // tag is marked dirty so the objects it owns that are created next follow
                        // through the branch above.
                        if ((xo.tokenType == TokenType.NSNAME)
                                || (xo.tokenType == TokenType.NSVAL)) {
                            toAdd = xo.startTag;
                            dirtyAncestor = xo.startTag;
                        } else
                            toAdd = xo;
                        // Touching counts as overlap. With a change at offset 20 that inserts
                        // nothing, an object at 15 of length 5 ends at 20 and is added.
                        XMLPartitioner.addToPosition(restyleRegion,
                                toAdd.offset, toAdd.length);
                    }
            }
        }

        /**
         * Makes up to two objects for attribute idx, the name region and then the value region,
         * each spanning parser end minus start (a name at 12..16 has length 4). A start of -1
         * means that part was not found; a name with no value becomes INCOMPLETE_ATTRIBUTE. The
         * value takes its name from prv, so it relies on the name object having been created just
         * before.
         */
        void makeAttrib(int idx, XmlDocObject strt) {
            int dpth = stx.getDepth();
            int nmOffst = stx.getAttributeNameStart(idx);
            int valOffst = stx.getAttributeValueStart(idx);
            if (nmOffst != -1) {
                XmlDocObject xo = new XmlDocObject();
                xo.offset = nmOffst;
                xo.length = stx.getAttributeNameEnd(idx) - xo.offset;
                xo.name = stx.getAttributeName(idx);
                xo.depth = dpth;
                xo.previousByOffset = prv;
                prv = xo;
                xo.startTag = strt; // the tag which owns this attribute
                if (valOffst != -1)
                    xo.tokenType = TokenType.ATTRNAME;
                else
                    xo.tokenType = TokenType.INCOMPLETE_ATTRIBUTE;
                addObj(xo);
            }
            if (valOffst != -1) {
                XmlDocObject xo = new XmlDocObject();

                xo.offset = valOffst;
                xo.length = stx.getAttributeValueEnd(idx) - xo.offset;
                xo.depth = dpth;
                xo.previousByOffset = prv;
                prv = xo;
                xo.startTag = strt; // the tag which owns this attribute
                xo.tokenType = TokenType.ATTRVAL;
                xo.name = xo.previousByOffset.name; // The name will
                                                    // be that of
                                                    // the name of the
                                                    // attribute
                addObj(xo);
            }
        }

        /**
         * Always makes a name object and a value object for namespace declaration idx. Unlike
         * makeAttrib it does not check for -1 offsets, and it leaves name null on both.
         */
        void makeNSAttrib(int idx, XmlDocObject strt) {
            int dpth = stx.getDepth();
            int offst = stx.getNamespaceNameStart(idx);

            XmlDocObject xo = new XmlDocObject();

            xo.offset = offst;
            xo.length = stx.getNamespaceNameEnd(idx) - xo.offset;
            xo.depth = dpth;
            xo.previousByOffset = prv;
            prv = xo;
            xo.startTag = strt; // the tag which owns this NSAttribute
            xo.tokenType = TokenType.NSNAME;

            addObj(xo);

            offst = stx.getNamespaceValueStart(idx);

            XmlDocObject xo1 = new XmlDocObject();
            xo1.offset = offst;
            xo1.length = stx.getNamespaceValueEnd(idx) - xo1.offset;
            xo1.depth = dpth;
            xo1.previousByOffset = prv;
            prv = xo1;
            xo1.startTag = strt; // the tag which owns this NSAttribute
            xo1.tokenType = TokenType.NSVAL;
            addObj(xo1);
        }

        /**
         * Merges attributes and namespace declarations by name start, so they are created in
         * document order. Attributes at 5 and 20 with a declaration at 12 give 5, 12, 20. Each of
         * the attrCnt + nsCnt passes consumes one entry. The owning start tag must already be on
         * the stack.
         */
        void makeAttribs() {
            int attrCnt = stx.getAttributeCount();
            int nsCnt = stx.getNamespaceCount();
            int total = attrCnt + nsCnt;
            XmlDocObject strt = (XmlDocObject) strtStck.getFirst();
            int nsIdx = 0, attrIdx = 0, attrNmStrt, nsNmStrt;
            for (int idx = 0; idx < total; idx++) {
                attrNmStrt = (attrIdx < attrCnt) ? stx.getAttributeNameStart(attrIdx)
                        : Integer.MAX_VALUE;
                nsNmStrt = (nsIdx < nsCnt) ? stx.getNamespaceNameStart(nsIdx)
                        : Integer.MAX_VALUE;

                // Merge attributes and namespace declarations in document
                // order.
                if ((attrNmStrt != Integer.MAX_VALUE)
                        && (attrNmStrt < nsNmStrt))
                    makeAttrib(attrIdx++, strt);
                else
                    if (nsNmStrt != Integer.MAX_VALUE)
                        makeNSAttrib(nsIdx++, strt);
            }
        }

        /**
         * Creates one object for the current parser state, links it into the prv chain and both
         * sets, and keeps the start stack in step. End tags pop and pair with their start. Start
         * tags push, get a schema type from their parent, get their attribute objects, and capture
         * the namespace context.
         */
        void makeObj(TokenType tt) {
            XmlDocObject xo = new XmlDocObject();
            if (tt == TokenType.STARTDOC) {
                // The extreme offsets make these two sort first and last in byOffset.
                xo.offset = Integer.MIN_VALUE;
                xo.length = Integer.MIN_VALUE;
            } else
                if (tt == TokenType.ENDDOC) {
                    xo.offset = Integer.MAX_VALUE;
                    xo.length = Integer.MAX_VALUE;
                } else {
                    // The object spans from the end of the previous one to the parser's current
                    // offset. With pos 10 and the parser at 25, the object is (10, 15), and pos
                    // becomes 25.
                    xo.offset = pos;
                    pos = stx.getLocation().getCharacterOffset();
                    xo.length = pos - xo.offset;
                }
            xo.depth = stx.getDepth();
            if (tt == TokenType.UNMATCHED_START)
                xo.tokenType = TokenType.END; // A mismatched end tag is
                                                // recorded as an END tag
                                                // and the start tag it
                                                // closes becomes unmatched.
            else
                xo.tokenType = tt;
            // Read before any push or pop. For an end tag it is the start being closed; for
            // anything else it is the owner.
            XmlDocObject strtTag = getStart();
            xo.previousByOffset = prv;
            prv = xo;
            if (xo.isStart()) {
                xo.name = stx.getName();
            } else
                if (xo.isEnd()) {
                    xo.name = strtTag.name;
                }
            addObj(xo);
            if (xo.isEnd()) {
                if ((strtStck.size() > 0)
                        && (tt == TokenType.UNMATCHED_START)) {
                    // Pop the unmatched start tag and pair this end tag
                    // with the start tag below it.
                    strtStck.removeFirst();
                    makeUnmatchedStart(strtTag);
                    if (strtStck.size() > 0) {
                        xo.startTag = (XmlDocObject) strtStck.getFirst(); // only get
                                                                            // here
                                                                            // when
                                                                            // we
                                                                            // have
                                                                            // nesting
                    }
                } else {
                    xo.startTag = strtTag;
                }

                // With a and b open (b innermost), a mismatched end records END, pops b and marks
                // it unmatched, pairs the end with a, and then this pop removes a and sets a's
                // endTag.
                if (strtStck.size() > 0) {
                    strtStck.removeFirst();
                    xo.startTag.endTag = xo;
                } else {
                    OXFAppPlugin.log(new Throwable(), "stack was empty"); //$NON-NLS-1$
                }
                // Once the dirty ancestor is closed, later objects are no longer added to the
                // restyle region by ownership.
                if (xo.startTag == dirtyAncestor)
                    dirtyAncestor = null;
            } else
                if (xo.isStart()) {
                    xo.startTag = strtTag;
                    strtStck.addFirst(xo);
                    if (rootStart == null) {
                        rootStart = xo;
                    }
                    SchemaType prntTyp;
                    // The outermost element is typed through the document type whose document
                    // element name matches its own. Nested elements look themselves up in their
                    // parent's type. An untyped parent therefore leaves every child untyped, and
                    // each of those names is recorded as unknown.
                    if (strtStck.size() == 1) {
                        prntTyp = null;
                        // Figure out if this name can be found in the list of
                        // matching document types
                        // If it can, use that type as the parent type.
                        SchemaType docs[] = sf.getDocTypes();
                        for (int idx = 0; idx < docs.length; idx++) {
                            SchemaType docST = docs[idx];
                            QName dqn = docST.getDocumentElementName();
                            if (xo.name.equals(dqn)) {
                                prntTyp = docST;
                                break;
                            }
                        }
                    } else {
                        prntTyp = xo.startTag.schemaType;
                    }
                    if (prntTyp != null) {
                        xo.schemaType = prntTyp.getElementType(xo.name,
                                null, typeSys);
                    }
                    if ((xo.schemaType == null)
                            || xo.schemaType.isNoType()) {
                        // The name was not found in the schema type system,
                        // record this fact.
                        unknownNames.add(xo.name);
                    }
                    // Attributes are made after the start tag has been pushed, since makeAttribs
                    // reads the owner from the top of the stack. The namespace context is captured
                    // once they exist.
                    makeAttribs();
                    xo.nsContext = stx.getNamespaceContext();
                } else
                    if (!xo.isStartDoc())
                        xo.startTag = strtTag;
        }

        /**
         * Rebuilds the model from scratch. Each parser event or recognised error becomes objects
         * through makeObj. The final block then marks every start tag still open as unmatched and
         * makes sure STARTDOC and ENDDOC bracket the set.
         */
        void parse() {
            // Clear the old collection and reparse from scratch
            byOffset.clear();
            byDepth.clear();
            unknownNames.clear();
            entities.clear();
            // The five predefined XML entities are always listed; DTD declarations are added on
            // top of them.
            entities.add("gt"); //$NON-NLS-1$
            entities.add("lt"); //$NON-NLS-1$
            entities.add("amp"); //$NON-NLS-1$
            entities.add("apos"); //$NON-NLS-1$
            entities.add("quot"); //$NON-NLS-1$
            EclipseDocumentReader rdr = new EclipseDocumentReader(doc, null,
                    null);
            Iterator itr;
            try {
                // An empty document is not parsed at all; the final block then adds just STARTDOC
                // and ENDDOC.
                if (doc.getLength() != 0) {
                    stx.setInput(rdr);
                    // The same error location may be reported repeatedly;
                    // stop parsing when that happens.
                    Location errLoc = null;
                    while (stx.hasNext()) {

                        try {

                            stx.next();
                            errLoc = null; // We received a non-error on this
                                            // pass.
                            switch (stx.getEventType()) {

                                case XMLEvent.START_ELEMENT:
                                    makeObj(TokenType.START);
                                    break;

                                // For <b/>, the start event already moved pos past the whole tag,
                                // so the end event adds no object. Instead b is popped and
                                // relabelled EMPTY_ELEMENT, after it has been typed and given
                                // attributes, and its endTag stays null.
                                case XMLEvent.END_ELEMENT: {
                                    // If the offset hasn't moved past the
                                    // start tag, the element was empty.
                                    if (stx.getCharacterOffset() > pos)
                                        makeObj(TokenType.END);
                                    else
                                        if (strtStck.size() > 0) {
                                            XmlDocObject strt = (XmlDocObject) strtStck
                                                    .removeFirst();
                                            strt.tokenType = TokenType.EMPTY_ELEMENT;
                                        } else
                                            OXFAppPlugin.log(new Throwable(),
                                                    "stack was empty"); //$NON-NLS-1$
                                }
                                    break;

                                case XMLEvent.PROCESSING_INSTRUCTION:
                                    makeObj(TokenType.PROCINST);
                                    break;

                                // Any text event that directly follows a TEXT object extends it to
                                // the parser's offset, so text broken up by entity references
                                // stays one object.
                                case XMLEvent.ENTITY_REFERENCE:
                                case XMLEvent.CHARACTERS:
                                case XMLEvent.SPACE:
                                    // Consecutive text events are merged
                                    // into the previous TEXT object.
                                    if ((prv == null)
                                            || (prv.tokenType != TokenType.TEXT))
                                        makeObj(TokenType.TEXT);
                                    else {
                                        pos = stx.getCharacterOffset();
                                        prv.length = pos - prv.offset;
                                    }
                                    break;

                                case XMLEvent.COMMENT:
                                    makeObj(TokenType.COMMENT);
                                    break;

                                case XMLEvent.START_DOCUMENT:
                                    makeObj(TokenType.STARTDOC);
                                    break;

                                case XMLEvent.END_DOCUMENT:
                                    makeObj(TokenType.ENDDOC);
                                    break;

                                // Entity declarations from the DTD are recorded by name only;
                                // getDeclaredEntities exposes them.
                                case XMLEvent.DTD: {
                                    List ents = (List) stx
                                            .getProperty("javax.xml.stream.entities"); //$NON-NLS-1$
                                    Iterator itr1 = ents.iterator();
                                    while (itr1.hasNext()) {
                                        EntityDeclaration ed = (EntityDeclaration) itr1
                                                .next();
                                        String nm = ed.getName();
                                        entities.add(nm);
                                    }
                                }
                                    break;

                                case XMLEvent.CDATA:
                                    makeObj(TokenType.CDATA);
                                    break;

                                default:
                                    break;
                            } // switch
                        } catch (UnclosedStartTagException e) {
                            // Each error handler below uses the same guard. Two consecutive
                            // failures at the same character offset mean the parser made no
                            // progress, so the while loop ends. Any successful event resets
                            // errLoc, so errors at 40, then a good event, then 40 again do not
                            // stop parsing.
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;
                            errs.add(e);
                            makeObj(TokenType.UNCLOSED_START_TAG);
                        } catch (MissingStartTagPrefixException e) {
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;
                            errs.add(e);
                            makeObj(TokenType.UNCLOSED_START_TAG);
                        } catch (IncompleteMarkupException e) {
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;
                            errs.add(e);
                            makeObj(TokenType.INCOMPLETE_MARKUP);
                        } catch (AttributesWrapperException e) {
                            // Record each attribute error, then keep the
                            // start tag.
                            itr = e.getExceptions();
                            while (itr.hasNext()) {
                                Object o = itr.next();
                                errs.add(o);
                            }
                            makeObj(TokenType.START);
                        } catch (MissingEndTagException e) {
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;

                            errs.add(e);
                            // With no end tag found, the innermost open start is marked unmatched
                            // but stays on the stack; the final block skips it because it is
                            // already unmatched.
                            if (e.found == null) {
                                // No end tag was found; only mark the
                                // current start tag as unmatched.
                                XmlDocObject strt = getStart();
                                makeUnmatchedStart(strt);
                                continue;
                            }
                            // makeObj records this as an END and turns the start tag it skips into
                            // an unmatched start.
                            makeObj(TokenType.UNMATCHED_START);
                        } catch (UnclosedEmptyTagException e) {
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;
                            errs.add(e);
                            makeObj(TokenType.UNCLOSED_EMPTY_START_TAG);
                        } catch (UnclosedPIException e) {
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;
                            errs.add(e);
                            makeObj(TokenType.UNCLOSED_PI);
                        } catch (EntityRefException e) {
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;
                            errs.add(e);
                            makeObj(TokenType.UNCLOSED_ENTITYREF);
                        } catch (XMLStreamException e) {
                            // A generic stream error is recorded without creating an object. pos
                            // does not move, so the text it covered becomes part of the next
                            // object's span.
                            Location newErrLoc = e.getLocation();
                            if ((errLoc != null) && (errLoc.getCharacterOffset() == newErrLoc.getCharacterOffset()))
                                break;
                            errLoc = newErrLoc;
                            errs.add(e);
                        }
                    } // While stx.hasNext()
                }
            } catch (XMLStreamException e) {
                // Errors from setInput or hasNext end the scan; the final block still completes
                // the model.
                OXFAppPlugin.log(e, null);
            } finally {
                // Start tags still open at the end become unmatched; an unclosed start becomes
                // UNCLOSED_UNMATCHED_START.
                itr = strtStck.iterator();
                while (itr.hasNext()) {
                    XmlDocObject o = (XmlDocObject) itr.next();
                    if (o.isUnmatchedStart() == false) {
                        makeUnmatchedStart(o);
                    }
                }
                // Make sure the model always starts with STARTDOC and ends
                // with ENDDOC.
                if (byOffset.size() == 0) {
                    makeObj(TokenType.STARTDOC);
                    makeObj(TokenType.ENDDOC); // This is relevent when the
                                                // document contains nothing
                } else {
                    XmlDocObject frst = (XmlDocObject) byOffset.first();
                    if (frst.tokenType != TokenType.STARTDOC) {
                        makeObj(TokenType.STARTDOC);
                        // The former first object now links back to the STARTDOC just added.
                        frst.previousByOffset = (XmlDocObject) byOffset.first();
                    }
                    XmlDocObject lst = (XmlDocObject) byOffset.last();
                    if (lst.tokenType != TokenType.ENDDOC) {
                        // A trailing unclosed object is stretched to the end of the document. With
                        // a document length of 100, an unclosed start at 90 with length 4 gets
                        // length 10.
                        if (lst.isUnclosed())
                            lst.length = doc.getLength() - lst.offset;
                        // The back link is set explicitly because prv may be the STARTDOC created
                        // just above rather than the last parsed object.
                        makeObj(TokenType.ENDDOC);
                        ((XmlDocObject) byOffset.last()).previousByOffset = lst;
                    }
                }
            }
        } // parse()
    }

    private void parse() {
        try {
            // A new Scan for every parse gives a fresh stack, parser, pos of 0, prv and
            // dirtyAncestor, and fetches the schema factory again.
            Scan scan = new Scan();
            scan.parse();
        } catch (Error e) {
            logState(e);
            throw e;
        } catch (RuntimeException e) {
            logState(e);
            throw e;
        }
    }

    /**
     * Logs one message holding the model dump (toString) and the full document text, then logs
     * each collected parse error on its own.
     */
    private void logState(Throwable t) {
        StringBuffer msgbuf = new StringBuffer();
        msgbuf.append(this);
        msgbuf.append('\n');
        String docText = doc.get();
        msgbuf.append(docText);
        msgbuf.append('\n');
        msgbuf.append("State dump follows"); //$NON-NLS-1$
        String msg = msgbuf.toString();
        OXFAppPlugin.log(t, msg);

        Iterator itr = errs.iterator();
        while (itr.hasNext()) {
            Throwable err = (Throwable) itr.next();
            OXFAppPlugin.log(err, "state dump"); //$NON-NLS-1$
        }
    }

    public void connect(IDocument d) {
        // The document must be stored before parsing, since the parse reads it.
        doc = d;
        parse();
        // The first parse runs with an empty pending event, so whatever region it built is
        // replaced here with the whole document.
        restyleRegion.offset = 0;
        restyleRegion.length = d.getLength();
    }

    /**
     * Nothing is released; the model and the document reference stay in place.
     */
    public void disconnect() {
    }

    public void documentAboutToBeChanged(DocumentEvent event) {
        // -1 is the empty marker: addToPosition will start afresh, and getRestyledRegion returns
        // null if no object touches the change.
        this.restyleRegion.offset = -1;
        this.restyleRegion.length = -1;
    }

    /**
     * Reparses the document. Returns true if a region needs to be
     * restyled.
     */
    public boolean documentChanged(DocumentEvent e) {
        if (documentChanged2(e) != null)
            return true;
        return false;
    }

    /**
     * The event's fields are copied because addObj reads them during the reparse. The returned
     * region is the shared restyleRegion instance, so later changes mutate it in place. If
     * documentAboutToBeChanged was not called first, the new spans are merged into the previous
     * region.
     */
    public IRegion documentChanged2(DocumentEvent event) {
        errs.clear();
        pendingEvent.fDocument = event.fDocument;
        pendingEvent.fLength = event.fLength;
        pendingEvent.fOffset = event.fOffset;
        pendingEvent.fText = event.fText;
        pendingEvent.processed = false;
        rootStart = null;
        parse();
        return getRestyledRegion();
    }

    /**
     * Partitioning is trivial: the requested range is one region of the default content type.
     * Zero-length partitions are not supported, as the assertion states.
     */
    public ITypedRegion[] computePartitioning(int o, int l, boolean incldZroLen) {
        assert !incldZroLen;
        return new ITypedRegion[] { new TypedPositionRegion(o, l,
                IDocument.DEFAULT_CONTENT_TYPE) };
    }

    public ITypedRegion[] computePartitioning(int i, int j) {
        return computePartitioning(i, j, false);
    }

    /**
     * Whatever offset is asked for, the partition is the whole document.
     */
    public ITypedRegion getPartition(int o, boolean prfrOpn) {
        assert !prfrOpn;
        int l = doc.getLength();
        return new TypedPositionRegion(0, l, IDocument.DEFAULT_CONTENT_TYPE);
    }

    public ITypedRegion getPartition(int o) {
        return getPartition(o, false);
    }

    public String getContentType(int o, boolean prfrOpn) {
        return IDocument.DEFAULT_CONTENT_TYPE;
    }

    public String getContentType(int o) {
        return getContentType(o, false);
    }

    /**
     * No position categories are managed and no content types are declared beyond the default.
     */
    public String[] getManagingPositionCategories() {
        return new String[] {};
    }

    public String[] getLegalContentTypes() {
        return new String[0];
    }

    /**
     * Null while the region still holds the -1 marker set by documentAboutToBeChanged.
     */
    public IRegion getRestyledRegion() {
        return (restyleRegion.offset == -1) ? null
                : restyleRegion;
    }

    /**
     * Finds the object at or covering offset. If the first object at or after offset starts later,
     * its predecessor is used. When offset falls past the end of an attribute region, the owning
     * start tag is returned. For <a x="1"  y="2"> at 10, offset 19 finds y at 20, steps back to
     * the value at 15..18, and returns the start tag. ENDDOC at Integer.MAX_VALUE keeps the tail
     * from being empty.
     */
    public XmlDocObject getPosition(int offset) {
        XmlDocObject ret = null;
        XmlDocObject tst;
        tst = new XmlDocObject();
        tst.offset = offset;
        SortedSet tail = byOffset.tailSet(tst);
        assert !tail.isEmpty();
        XmlDocObject frst = (XmlDocObject) tail.first();
        ret = (frst.offset > offset) ? frst.previousByOffset
                : frst;
        if ((offset >= (ret.offset + ret.length)) && ret.isAnyAttr()) {
            ret = ret.getStartTag();
        }
        return ret;
    }

    public SortedSet computePartitionSet(int offst, int ln) {
        XmlDocObject frst = new XmlDocObject();
        frst.offset = offst;
        XmlDocObject lst = new XmlDocObject();
        lst.offset = offst + ln;
        // The range is half open. For (10, 5), objects starting at 10 through 14 are included, and
        // one starting at 8 that reaches into the range is not. The view is backed by byOffset, so it
        // shows whatever the latest parse put there.
        SortedSet sub = byOffset.subSet(frst, lst);
        SortedSet ret = Collections.unmodifiableSortedSet(sub);
        return ret;
    }

    /**
     * Null only if the latest parse produced no start tag.
     */
    public XmlDocObject getRootStart() {
        return rootStart;
    }

    /**
     * Lists every object in offset order; logState includes this dump.
     */
    public String toString() {
        return byOffset.toString();
    }

    /**
     * Returns the names of elements that were not found in the schema type
     * system.
     */
    public Iterator getUnknownNames() {
        // A read-only view of the live set, so it reflects whichever parse ran last.
        Set s = Collections.unmodifiableSet(unknownNames);
        Iterator ret = s.iterator();
        return ret;
    }

    /**
     * Returns the set of entities declared in the document. This set includes
     * the standard entities (lt gt amp apos quot).
     */
    public Iterator getDeclaredEntities() {
        // A read-only view of the live sorted set, so names come back in alphabetical order from
        // the latest parse.
        Set s = Collections.unmodifiableSet(entities);
        Iterator ret = s.iterator();
        return ret;
    }
}
