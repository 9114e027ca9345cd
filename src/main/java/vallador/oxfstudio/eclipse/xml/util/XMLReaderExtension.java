package vallador.oxfstudio.eclipse.xml.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.xerces.impl.XMLDocumentScannerImpl;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.apache.xerces.util.NamespaceSupport;
import org.apache.xerces.util.XMLSymbols;
import org.apache.xerces.xni.NamespaceContext;
import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

//
// XMLReader wrapper whose scanner uses a namespace context that keeps
// declared prefixes across resets.
//
public class XMLReaderExtension implements XMLReader {
    
    private final XMLReader xmlReader;
    
    /**
     * Remembers every prefix successfully declared outside an element in nsMap and declares them
     * again after each reset(). Prefixes injected before a parse therefore survive the scanner's
     * own resets, while those a document declares on its elements do not outlive it.
     */
    static class NSSupport extends NamespaceSupport {
        HashMap nsMap = new HashMap();
        
        /* (non-Javadoc)
         * @see org.apache.xerces.util.NamespaceSupport#reset()
         */
        public void reset() {
            // Slots 0-3 hold the built-in xml and xmlns bindings. After the increment, the
            // remembered prefixes are declared above them.
            fNamespaceSize = 0;
            fCurrentContext = 0;
            fContext[fCurrentContext] = fNamespaceSize;
            fNamespace[fNamespaceSize++] = XMLSymbols.PREFIX_XML;
            fNamespace[fNamespaceSize++] = NamespaceContext.XML_URI;
            fNamespace[fNamespaceSize++] = XMLSymbols.PREFIX_XMLNS;
            fNamespace[fNamespaceSize++] = NamespaceContext.XMLNS_URI;
            fCurrentContext++;
            
            if (nsMap.size() > 0) {
                for (Iterator iter = nsMap.keySet().iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    String val = (String) nsMap.get(key);
                    // Calls the superclass directly, so replaying does not write back into nsMap
                    // while it is being iterated.
                    super.declarePrefix(key, val);
                }
            }
        }

        /* (non-Javadoc)
         * @see org.apache.xerces.util.NamespaceSupport#declarePrefix(java.lang.String, java.lang.String)
         */
        public boolean declarePrefix(String p, String uri) {
            // Only successful declarations are remembered, and only outside an element: the
            // scanner pushes a context (past 1, where reset() leaves it) before declaring an
            // element's prefixes. Redeclaring a prefix replaces its earlier URI in nsMap.
            boolean ret = super.declarePrefix(p, uri);
            if (ret && fCurrentContext <= 1) {
                nsMap.put(p, uri);
            }
            return ret;
        }
        
        /**
         * This is the full reset: nsMap is cleared first, otherwise reset() would declare the
         * remembered prefixes again.
         */
        void _reset() {
            nsMap.clear();
            super.reset();
        }
    }
    
    private final NSSupport namespaceSupport = new NSSupport();
    
    
    public XMLReaderExtension() {
        XMLReader localRdr = null;
        try {

            SAXParserFactoryImpl pf = new SAXParserFactoryImpl();
            SAXParser p = pf.newSAXParser();
            localRdr = p.getXMLReader();

            
            // Xerces internal property that returns the document scanner instance.
            Object scanner = localRdr.getProperty("http://apache.org/xml/properties/internal/document-scanner");
            
            // Replace the scanner's namespace context with our own
            Field f = XMLDocumentScannerImpl.class.getDeclaredField("fNamespaceContext");
            // The field is private, so reflection needs access enabled before writing it.
            f.setAccessible(true);
            // From here on the scanner resolves prefixes through namespaceSupport, which is how
            // declareNamespacePrefix affects parsing.
            f.set(scanner, this.namespaceSupport);
            
        } catch (NoSuchFieldException e) {
            OXFAppPlugin.log(e, null);
        } catch (IllegalAccessException e) {
            OXFAppPlugin.log(e, null);
        } catch (ParserConfigurationException e) {
            OXFAppPlugin.log(e, null);
        } catch (SAXException e) {
            OXFAppPlugin.log(e, null);
        } finally {
            // Assigned in finally so the final field is set on every normal exit. It stays null if
            // the parser could not be created.
            xmlReader = localRdr;
        }
        

    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#getFeature(java.lang.String)
     */
    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        return xmlReader.getFeature(name);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#setFeature(java.lang.String, boolean)
     */
    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        xmlReader.setFeature(name, value);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#getProperty(java.lang.String)
     */
    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        return xmlReader.getProperty(name);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#setProperty(java.lang.String, java.lang.Object)
     */
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        xmlReader.setProperty(name, value);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#setEntityResolver(org.xml.sax.EntityResolver)
     */
    public void setEntityResolver(EntityResolver resolver) {
        xmlReader.setEntityResolver(resolver);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#getEntityResolver()
     */
    public EntityResolver getEntityResolver() {
        return xmlReader.getEntityResolver();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#setDTDHandler(org.xml.sax.DTDHandler)
     */
    public void setDTDHandler(DTDHandler handler) {
        xmlReader.setDTDHandler(handler);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#getDTDHandler()
     */
    public DTDHandler getDTDHandler() {
        return xmlReader.getDTDHandler();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#setContentHandler(org.xml.sax.ContentHandler)
     */
    public void setContentHandler(ContentHandler handler) {
        xmlReader.setContentHandler(handler);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#getContentHandler()
     */
    public ContentHandler getContentHandler() {
        return xmlReader.getContentHandler();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#setErrorHandler(org.xml.sax.ErrorHandler)
     */
    public void setErrorHandler(ErrorHandler handler) {
       xmlReader.setErrorHandler(handler);

    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#getErrorHandler()
     */
    public ErrorHandler getErrorHandler() {
        return xmlReader.getErrorHandler();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#parse(org.xml.sax.InputSource)
     */
    public void parse(InputSource input) throws IOException, SAXException {
        xmlReader.parse(input);

    }

    /* (non-Javadoc)
     * @see org.xml.sax.XMLReader#parse(java.lang.String)
     */
    public void parse(String systemId) throws IOException, SAXException {
        xmlReader.parse(systemId);
    }
    
    
    /**
     * Declares the prefix in the current context and keeps it for later resets. The prefix is
     * interned, since the scanner looks prefixes up by identity with its interned names.
     */
    public void declareNamespacePrefix( String pre, String uri )
    {
        namespaceSupport.declarePrefix(pre.intern(), uri);
    }

    /**
     * Forgets all remembered prefixes, leaving only the xml and xmlns bindings.
     */
    public void resetNamespacePrefixes()
    {
        namespaceSupport._reset();
    }
    
    
    /** 
        <p>Return a count of the prefixes declared in this Context.</p>
        
        @return The number of prefixes declared in this Context
     */
    public int getDeclaredPrefixCount()
    {
        return namespaceSupport.getDeclaredPrefixCount();
    }
    
    /** 
        <p>Return the prefix at given index.</p>
        
        @param idx The index of the prefix to return. index will be in the range of 0 to getDeclaredPrefixCount()-1
        @return The prefix at index in the range of 0 to getDeclaredPrefixCount()-1
     */
    public String getDeclaredPrefixAt(int idx)
    {
        return namespaceSupport.getDeclaredPrefixAt(idx);
    }
    
    /** 
        <p>Look up a prefix and get the currently-mapped namespace URI.</p>
        
        <p>This method looks up the prefix in the current context and returns the currently-mapped namespace URI. Use the empty string ("") for the default namespace.</p>
        
        @param pfx The prefix to look up
        @return The associated URI
     */
    public String getURI(String pfx)
    {
        return namespaceSupport.getURI(pfx);
    }
}
