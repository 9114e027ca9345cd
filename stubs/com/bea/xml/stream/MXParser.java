// Replaces the maker's modified StAX parser, which no registry serves: a small tolerant pull
// tokenizer that gives absolute offsets, attribute and namespace spans, and recovers from errors.
package com.bea.xml.stream;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.EntityDeclaration;

/**
 * The whole input is read first; each next() then reads one token. getCharacterOffset() is the
 * offset just past the current token, counted in characters from the start of the input. Bad
 * markup is reported by this package's exceptions, each thrown once the parser has moved past the
 * text it covers, so that the next call goes on after it. The XML declaration comes as a
 * processing instruction, and a DOCTYPE as DTD, whose declared entities are the property
 * "javax.xml.stream.entities".
 */
public class MXParser implements XMLStreamConstants {

    private static final String ENTITIES = "javax.xml.stream.entities";

    private static class Attr {
        String raw;
        QName name;
        int nameStart, nameEnd;
        int valueStart = -1, valueEnd = -1; // with the quotes; -1 when there is no value
    }

    private static class Elem {
        String raw;
        QName name;
        Map ns; // prefix -> URI in scope, never changed once the element is open
    }

    private static class Loc implements Location {
        private final int line, column, offset;

        Loc(int l, int c, int o) {
            line = l;
            column = c;
            offset = o;
        }

        public int getLineNumber() {
            return line;
        }

        public int getColumnNumber() {
            return column;
        }

        public int getCharacterOffset() {
            return offset;
        }

        public String getPublicId() {
            return null;
        }

        public String getSystemId() {
            return null;
        }
    }

    private static class NsContext implements NamespaceContext {
        private final Map ns;

        NsContext(Map m) {
            ns = m;
        }

        /**
         * An unbound prefix gives "" as NamespaceContext requires, but this stub also gives "" for
         * a null prefix, where the interface requires an IllegalArgumentException, and for "xmlns"
         * unless it was bound, where the interface requires the XMLNS attribute namespace URI.
         */
        public String getNamespaceURI(String prefix) {
            String uri = (String) ns.get(prefix);
            return (uri == null) ? XMLConstants.NULL_NS_URI : uri;
        }

        public String getPrefix(String uri) {
            Iterator itr = getPrefixes(uri);
            return itr.hasNext() ? (String) itr.next() : null;
        }

        /**
         * The default namespace is given as the prefix "".
         */
        public Iterator getPrefixes(String uri) {
            // A null uri matches no value and gives an empty iterator in this stub, where
            // NamespaceContext requires an IllegalArgumentException; the XMLNS attribute namespace
            // URI finds the prefix "xmlns" only if it was declared, unlike the interface, which
            // always returns it.
            ArrayList ret = new ArrayList();
            Iterator itr = ns.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry e = (Map.Entry) itr.next();
                if (e.getValue().equals(uri))
                    ret.add(e.getKey());
            }
            return ret.iterator();
        }
    }

    protected Reader reader;

    private ConfigurationContextBase config;

    private String buf = "";

    private int pos; // just past the current token

    private int eventType;

    private int depth;

    private QName name;

    private boolean emptyEnd; // the current start tag ended in "/": its end element comes next

    private int pops; // elements closed by the current event, dropped at the next call

    private boolean eofReported;

    private final ArrayList stack = new ArrayList(); // the open elements, innermost last

    private final ArrayList attrs = new ArrayList(); // of the current start tag, xmlns aside

    private final ArrayList nsDecls = new ArrayList(); // its xmlns attributes

    private final ArrayList errors = new ArrayList(); // its attribute errors

    private List entities = Collections.EMPTY_LIST;

    private int line, lineStart, lineOfs; // line count up to lineOfs, for locations

    public MXParser() {
        reset();
    }

    protected void reset() {
        buf = "";
        pos = 0;
        eventType = START_DOCUMENT;
        depth = 0;
        name = null;
        emptyEnd = false;
        pops = 0;
        eofReported = false;
        stack.clear();
        attrs.clear();
        nsDecls.clear();
        errors.clear();
        entities = Collections.EMPTY_LIST;
        line = 1;
        lineStart = 0;
        lineOfs = 0;
    }

    /**
     * Reads the whole input. The declaration is left in place and comes back as a processing
     * instruction, so every character belongs to some token.
     */
    protected void checkForXMLDecl() throws XMLStreamException {
        StringBuffer sb = new StringBuffer();
        char[] cb = new char[8192];
        try {
            for (int n; (n = reader.read(cb)) != -1;)
                sb.append(cb, 0, n);
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
        buf = sb.toString();
    }

    public void setConfigurationContext(ConfigurationContextBase c) {
        config = c;
    }

    public Object getProperty(String nm) {
        if (ENTITIES.equals(nm))
            return entities;
        return (config == null) ? null : config.getProperty(nm);
    }

    public boolean hasNext() {
        return eventType != END_DOCUMENT;
    }

    public int getEventType() {
        return eventType;
    }

    public int getCharacterOffset() {
        return pos;
    }

    public Location getLocation() {
        return location(pos);
    }

    /**
     * For a start or end element, that element's depth (the root's is 1); else the number of open
     * elements.
     */
    public int getDepth() {
        return depth;
    }

    public QName getName() {
        return name;
    }

    public NamespaceContext getNamespaceContext() {
        return new NsContext(stack.isEmpty() ? Collections.EMPTY_MAP : top().ns);
    }

    public int getAttributeCount() {
        return attrs.size();
    }

    public QName getAttributeName(int i) {
        return ((Attr) attrs.get(i)).name;
    }

    public int getAttributeNameStart(int i) {
        return ((Attr) attrs.get(i)).nameStart;
    }

    public int getAttributeNameEnd(int i) {
        return ((Attr) attrs.get(i)).nameEnd;
    }

    public int getAttributeValueStart(int i) {
        return ((Attr) attrs.get(i)).valueStart;
    }

    public int getAttributeValueEnd(int i) {
        return ((Attr) attrs.get(i)).valueEnd;
    }

    public int getNamespaceCount() {
        return nsDecls.size();
    }

    public int getNamespaceNameStart(int i) {
        return ((Attr) nsDecls.get(i)).nameStart;
    }

    public int getNamespaceNameEnd(int i) {
        return ((Attr) nsDecls.get(i)).nameEnd;
    }

    public int getNamespaceValueStart(int i) {
        return ((Attr) nsDecls.get(i)).valueStart;
    }

    public int getNamespaceValueEnd(int i) {
        return ((Attr) nsDecls.get(i)).valueEnd;
    }

    public int next() throws XMLStreamException {
        if (eventType == END_DOCUMENT)
            throw new IllegalStateException("no more events");
        for (; pops > 0; pops--)
            stack.remove(stack.size() - 1);
        attrs.clear();
        nsDecls.clear();
        errors.clear();
        depth = stack.size();
        if (emptyEnd) {
            emptyEnd = false;
            pops = 1;
            return eventType = END_ELEMENT;
        }
        if (pos >= buf.length()) {
            // Once for the elements still open, then the end of the document
            if (!stack.isEmpty() && !eofReported) {
                eofReported = true;
                throw new MissingEndTagException("end of text inside <" + top().raw + ">",
                        getLocation(), null);
            }
            return eventType = END_DOCUMENT;
        }
        char c = buf.charAt(pos);
        if (c == '&')
            return entityRef();
        if (c != '<') {
            pos = stop("<&", pos);
            return eventType = CHARACTERS;
        }
        if (buf.startsWith("<?", pos)) {
            int e = buf.indexOf("?>", pos + 2);
            int lt = stop("<", pos + 2);
            if ((e == -1) || (e > lt)) {
                pos = lt;
                throw new UnclosedPIException("processing instruction without ?>", getLocation());
            }
            pos = e + 2;
            return eventType = PROCESSING_INSTRUCTION;
        }
        if (buf.startsWith("<!--", pos))
            return closedBy("-->", 4, COMMENT);
        if (buf.startsWith("<![CDATA[", pos))
            return closedBy("]]>", 9, CDATA);
        if (buf.startsWith("<!DOCTYPE", pos))
            return doctype();
        if (buf.startsWith("<!", pos)) {
            int lt = stop("<", pos + 2);
            int gt = buf.indexOf('>', pos + 2);
            pos = ((gt != -1) && (gt < lt)) ? gt + 1 : lt;
            throw new IncompleteMarkupException("unknown markup", getLocation());
        }
        if (buf.startsWith("</", pos))
            return endTag();
        if ((pos + 1 < buf.length()) && isNameStart(buf.charAt(pos + 1)))
            return startTag();
        pos++;
        throw new IncompleteMarkupException("< without a name", getLocation());
    }

    private int closedBy(String end, int skip, int type) throws XMLStreamException {
        int e = buf.indexOf(end, pos + skip);
        if (e == -1) {
            pos = buf.length();
            throw new IncompleteMarkupException("no " + end, getLocation());
        }
        pos = e + end.length();
        return eventType = type;
    }

    /**
     * The internal subset's entity declarations are collected on the way; comments and
     * processing instructions in it are skipped.
     */
    private int doctype() throws XMLStreamException {
        int len = buf.length();
        int subset = 0; // 1 inside "[...]", 2 after it
        int declStart = -1;
        StringBuffer decls = new StringBuffer();
        char quote = 0;
        int i = pos + 9;
        for (; i < len; i++) {
            char c = buf.charAt(i);
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (buf.startsWith("<!--", i) || buf.startsWith("<?", i)) {
                String end = buf.startsWith("<!--", i) ? "-->" : "?>";
                int e = buf.indexOf(end, i + 2);
                i = (e == -1) ? len : e + end.length() - 1;
            } else if ((c == '"') || (c == '\''))
                quote = c;
            else if (buf.startsWith("<!ENTITY", i))
                declStart = i;
            else if ((c == '[') && (subset == 0))
                subset = 1;
            else if ((c == ']') && (subset == 1))
                subset = 2;
            else if ((c == '>') && (declStart != -1)) {
                decls.append(buf.substring(declStart, i + 1));
                declStart = -1;
            } else if ((c == '>') && (subset != 1))
                break;
        }
        if (i >= len) {
            pos = len;
            throw new IncompleteMarkupException("DOCTYPE without >", getLocation());
        }
        pos = i + 1;
        entities = (decls.length() == 0) ? Collections.EMPTY_LIST : declaredEntities(decls.toString());
        return eventType = DTD;
    }

    /**
     * The JDK's parser reads the declarations; external entities are not fetched. Declarations
     * it cannot read, as while they are being typed, declare nothing.
     */
    private static List declaredEntities(String decls) {
        ArrayList ret = new ArrayList();
        try {
            XMLInputFactory f = XMLInputFactory.newDefaultFactory();
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader r = f.createXMLStreamReader(new StringReader("<!DOCTYPE d [" + decls
                    + "]><d/>"));
            while (r.hasNext())
                if (r.next() == DTD) {
                    List ents = (List) r.getProperty(ENTITIES); // null when none is declared
                    Iterator itr = (ents == null) ? Collections.EMPTY_LIST.iterator() : ents.iterator();
                    while (itr.hasNext()) {
                        EntityDeclaration ed = (EntityDeclaration) itr.next();
                        if (!ed.getName().startsWith("%")) // parameter entities
                            ret.add(ed);
                    }
                    break;
                }
        } catch (XMLStreamException e) {
            ret.clear();
        }
        return ret;
    }

    private int entityRef() throws XMLStreamException {
        int i = pos + 1;
        if ((i < buf.length()) && (buf.charAt(i) == '#'))
            for (i++; (i < buf.length()) && Character.isLetterOrDigit(buf.charAt(i)); i++)
                ;
        else
            i = nameEnd(i);
        if ((i > pos + 1) && (i < buf.length()) && (buf.charAt(i) == ';')) {
            pos = i + 1;
            return eventType = ENTITY_REFERENCE;
        }
        pos = i;
        throw new EntityRefException("entity reference without ;", getLocation());
    }

    /**
     * An end tag cut short is incomplete markup, up to the next "<". A mismatched end tag closes
     * the top two elements, the second being the one it is paired with; with fewer open it is
     * incomplete markup too.
     */
    private int endTag() throws XMLStreamException {
        int s = pos + 2;
        int e = nameEnd(s);
        int lt = stop("<", e);
        int gt = buf.indexOf('>', e);
        if ((e == s) || (gt == -1) || (gt > lt)) {
            pos = (e == s) ? s : lt;
            throw new IncompleteMarkupException("end tag without name or >", getLocation());
        }
        pos = gt + 1;
        String raw = buf.substring(s, e);
        if (!stack.isEmpty() && top().raw.equals(raw)) {
            name = top().name;
            pops = 1;
            return eventType = END_ELEMENT;
        }
        if (stack.size() < 2)
            throw new IncompleteMarkupException("</" + raw + "> closes no open element", getLocation());
        Elem top = top();
        stack.remove(stack.size() - 1);
        depth = stack.size();
        name = top().name;
        pops = 1;
        eventType = END_ELEMENT;
        throw new MissingEndTagException("<" + top.raw + "> is not closed before </" + raw + ">",
                getLocation(), raw);
    }

    /**
     * A start tag with no ">" runs up to the next "<" or the end, blanks included. The tag is
     * opened whatever its errors; the first of them, in the order of the checks below, is thrown.
     */
    private int startTag() throws XMLStreamException {
        int len = buf.length();
        int i = nameEnd(pos + 1);
        String raw = buf.substring(pos + 1, i);
        boolean closed = false, empty = false;
        while (true) {
            i = skipSpace(i);
            if ((i >= len) || (buf.charAt(i) == '<'))
                break;
            char c = buf.charAt(i);
            if (c == '>') {
                closed = true;
                i++;
                break;
            }
            if (c == '/') {
                if ((i + 1 < len) && (buf.charAt(i + 1) == '>')) {
                    closed = empty = true;
                    i += 2;
                    break;
                }
                int j = skipSpace(i + 1);
                if ((j >= len) || (buf.charAt(j) == '<')) {
                    empty = true;
                    i = j;
                    break;
                }
            }
            if (!isNameStart(c)) {
                errors.add(new XMLStreamException("unexpected " + c + " in <" + raw + ">", location(i)));
                i++;
                continue;
            }
            Attr a = new Attr();
            a.nameStart = i;
            i = a.nameEnd = nameEnd(i);
            a.raw = buf.substring(a.nameStart, a.nameEnd);
            for (int k = 0; k < attrs.size(); k++)
                if (((Attr) attrs.get(k)).raw.equals(a.raw))
                    errors.add(new XMLStreamException("attribute " + a.raw + " repeated",
                            location(a.nameStart)));
            attrs.add(a);
            int j = skipSpace(i);
            if ((j >= len) || (buf.charAt(j) != '=')) {
                errors.add(new XMLStreamException("attribute " + a.raw + " has no value",
                        location(a.nameStart)));
                continue;
            }
            j = skipSpace(j + 1);
            char q = (j < len) ? buf.charAt(j) : 0;
            if ((q != '"') && (q != '\'')) {
                errors.add(new XMLStreamException("value of " + a.raw + " is not quoted", location(j)));
                for (i = j; (i < len) && !Character.isWhitespace(buf.charAt(i)) && (buf.charAt(i) != '<')
                        && (buf.charAt(i) != '>'); i++)
                    ;
                continue;
            }
            a.valueStart = j;
            for (i = j + 1; (i < len) && (buf.charAt(i) != q) && (buf.charAt(i) != '<'); i++)
                ;
            if ((i < len) && (buf.charAt(i) == q))
                i++;
            else
                errors.add(new XMLStreamException("value of " + a.raw + " is not closed", location(j)));
            a.valueEnd = i;
        }
        pos = i;

        Elem el = new Elem();
        el.raw = raw;
        el.ns = new HashMap(stack.isEmpty() ? Collections.singletonMap("xml", XMLConstants.XML_NS_URI)
                : top().ns);
        for (Iterator itr = attrs.iterator(); itr.hasNext();) {
            Attr a = (Attr) itr.next();
            if ((a.valueStart != -1)
                    && (a.raw.equals("xmlns") || (a.raw.startsWith("xmlns:") && (a.raw.length() > 6)))) {
                itr.remove();
                nsDecls.add(a);
                int ve = a.valueEnd;
                if ((ve - 1 > a.valueStart) && (buf.charAt(ve - 1) == buf.charAt(a.valueStart)))
                    ve--;
                el.ns.put((a.raw.length() == 5) ? "" : a.raw.substring(6),
                        buf.substring(a.valueStart + 1, ve));
            }
        }
        el.name = qname(raw, el.ns, true);
        boolean unbound = (el.name.getPrefix().length() > 0) && !el.ns.containsKey(el.name.getPrefix());
        for (int k = 0; k < attrs.size(); k++) {
            Attr a = (Attr) attrs.get(k);
            a.name = qname(a.raw, el.ns, false);
            String p = a.name.getPrefix();
            if ((p.length() > 0) && !p.equals("xmlns") && !el.ns.containsKey(p))
                errors.add(new XMLStreamException("prefix " + p + " is not bound",
                        location(a.nameStart)));
        }
        stack.add(el);
        depth = stack.size();
        name = el.name;
        emptyEnd = empty;
        eventType = START_ELEMENT;
        if (!closed && !empty)
            throw new UnclosedStartTagException("<" + raw + " without >", getLocation());
        if (!closed)
            throw new UnclosedEmptyTagException("<" + raw + "/ without >", getLocation());
        if (unbound)
            throw new MissingStartTagPrefixException("prefix of <" + raw + "> is not bound",
                    getLocation());
        if (!errors.isEmpty())
            throw new AttributesWrapperException("bad attributes in <" + raw + ">", getLocation(),
                    new ArrayList(errors));
        return START_ELEMENT;
    }

    /**
     * The URI of an unbound prefix is "". Only an element takes the default namespace.
     */
    private static QName qname(String raw, Map ns, boolean elem) {
        int c = raw.indexOf(':');
        if ((c <= 0) || (c == raw.length() - 1)) {
            String uri = elem ? (String) ns.get("") : null;
            return new QName((uri == null) ? "" : uri, raw);
        }
        String p = raw.substring(0, c);
        String uri = p.equals("xmlns") ? XMLConstants.XMLNS_ATTRIBUTE_NS_URI : (String) ns.get(p);
        return new QName((uri == null) ? "" : uri, raw.substring(c + 1), p);
    }

    private Elem top() {
        return (Elem) stack.get(stack.size() - 1);
    }

    private Location location(int at) {
        if (at < lineOfs) {
            line = 1;
            lineStart = 0;
            lineOfs = 0;
        }
        for (; lineOfs < at; lineOfs++)
            if (buf.charAt(lineOfs) == '\n') {
                line++;
                lineStart = lineOfs + 1;
            }
        return new Loc(line, at - lineStart + 1, at);
    }

    /**
     * The offset of the first of chars at or after from, or the end.
     */
    private int stop(String chars, int from) {
        int i = from;
        while ((i < buf.length()) && (chars.indexOf(buf.charAt(i)) == -1))
            i++;
        return i;
    }

    private int skipSpace(int from) {
        int i = from;
        while ((i < buf.length()) && Character.isWhitespace(buf.charAt(i)))
            i++;
        return i;
    }

    private int nameEnd(int from) {
        int i = from;
        while (i < buf.length()) {
            char c = buf.charAt(i);
            if (!isNameStart(c) && !Character.isDigit(c) && (c != '-') && (c != '.'))
                break;
            i++;
        }
        return i;
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || (c == '_') || (c == ':') || (c > 0x7f);
    }
}
