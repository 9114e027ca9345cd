/*
 * Supplies XML content assist for the editor. A processor looks at the partition object at the
 * caret and the one just before it, then picks one kind of proposal list: attribute names from the
 * element's schema type, declared entity references, allowed child elements and a close tag,
 * comment, CDATA and processing-instruction markup, root elements, or templates. Each request runs
 * computeCompletionProposals, which picks a branch, fills the shared proposals list through the
 * helper methods and clears every working collection in a finally block. The assistant-level
 * startOffset is fixed by the first request of a popup session and kept while the popup stays
 * open, so later recomputations replace everything typed since then. Whether the request came from
 * an explicit command, set through setInCommandVocation, decides whether plain text or an existing
 * start tag gets proposals.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner.XmlDocObject;
import vallador.oxfstudio.eclipse.xml.template.XMLTemplateProposal;
import vallador.oxfstudio.eclipse.xml.util.ElementInfo;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SchemaUtil;
import vallador.oxfstudio.eclipse.xml.util.XmlBeansUtils;

import org.apache.xmlbeans.SchemaAttributeModel;
import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeElementSequencer;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.schema.BuiltinSchemaTypeSystem;
import org.apache.xmlbeans.impl.schema.SchemaTypeImpl;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.custom.StyledText;

public class XMLContentAssistant extends ContentAssistant
{
    /**
     * Orders attribute proposals alphabetically by display string. It casts both arguments, so it
     * may only sort a list that holds nothing but XMLAttribCompletionProposal objects, which is
     * what getAttribProposals produces.
     */
    private final static class AttribProposalComparator
        implements Comparator
    {    
        public int compare( Object lhsObj,Object rhsObj )
        {
            final XMLAttribCompletionProposal lhs
                = (XMLAttribCompletionProposal)lhsObj;
            final XMLAttribCompletionProposal rhs
                = (XMLAttribCompletionProposal)rhsObj;
            final String lhsStr = lhs.getDisplayString();
            final String rhsStr = rhs.getDisplayString();
            final int ret = lhsStr.compareTo( rhsStr );
            return ret;
        }
    }

    /**
     * Holds no state, so one shared instance serves every sort.
     */
    private final static AttribProposalComparator attribComparator
        = new AttribProposalComparator();    
    
    /**
     * Computes the proposals for one request; its collections are scratch state for a single
     * computeCompletionProposals call and are emptied before that call returns.
     */
    private class XMLContentAssistProcessor
        implements IContentAssistProcessor
    {
        /**
         * Typing '<', '&' or a space triggers automatic activation after the 50 ms delay set in
         * the constructor.
         */
        private final char[] proposalTriggerChars
            = { '<', '&', ' ' };

        /**
         * Empty, so context information is never auto-activated; computeContextInformation returns
         * null anyway.
         */
        private final char[] infoTriggerChars
            = {};
        
        /**
         * Candidate child elements, kept in the order they were added so the filtering below
         * preserves that order.
         */
        private final LinkedHashSet elements
            = new LinkedHashSet();
        /**
         * Maps each prefix to its namespace URI, with "" as the default namespace; filled by
         * getDocProposals.
         */
        private final HashMap nsMap = new HashMap();
        /**
         * Maps each namespace URI to an ArrayList of the prefixes nsMap binds to it; built from
         * nsMap by fillInReverseNSMap.
         */
        private final HashMap reverseNSMap = new HashMap();
        /**
         * Collects what the helpers produce for the current request; it becomes the result array
         * at the end of computeCompletionProposals.
         */
        private final ArrayList proposals = new ArrayList();

        /**
         * Decides whether the caret is where an attribute name may go. In an unclosed start tag
         * the caret must lie past the name plus one more character and not beyond the tag's end:
         * for "<foo " at offset 10 with name length 3, offsets up to 14 fail and offset 15, after
         * the space, passes. For a complete start tag, an offset that overlapsWith reports inside
         * the tag qualifies; no other object qualifies.
         */
        private boolean isOkForAttrib( XmlDocObject obj,int offst )
        {
            boolean ret;
            if( obj.isUnclosedStartTag() )
            {
                final int objOfst = obj.getOffset();
                ret = ( ( objOfst < offst ) &&
                        ( offst <= objOfst + obj.getLength() ) &&
                        ( obj.getOffset() + obj.getNameLength() + 1 < offst) );
            }
            else if( obj.isStart() )
            {
                ret = obj.overlapsWith( offst,0 );
            }
            else
            {
                ret = false;
            }
            return ret;
        }
        
        /**
         * Inverts nsMap into reverseNSMap, e.g. {"" to u, "p" to u} gives u to a list holding ""
         * and "p", in the HashMap's iteration order. It appends to lists already present and never
         * clears reverseNSMap itself.
         */
        private void fillInReverseNSMap()
        {
            final Set keySet = nsMap.keySet();
            final Iterator iter = keySet.iterator();
            while (iter.hasNext())
            {
                final Object key = iter.next();
                final Object val = nsMap.get( key );
                ArrayList prfxLst = (ArrayList)reverseNSMap.get( val );
                if (prfxLst == null)
                {
                    prfxLst = new ArrayList();
                    reverseNSMap.put( val,prfxLst );
                }
                prfxLst.add( key );
            }
        }

        /**
         * Builds root-element proposals, used when the document has no root yet or the caret is
         * before it. For each document type the factory knows, the namespaces bound in its schema
         * source are merged into nsMap. Without a schema source, the element's URI gets the
         * default prefix if that is free, else the first unused nsN. Each prefix bound to the URI
         * yields one DocInfo, plus one unprefixed DocInfo, and all of them become proposals
         * anchored at startOffset.
         */
        private void getDocProposals( int offset )
        {
            final HashSet nameSet = new HashSet();
            final SchemaType[] docTypes = schemaFactory.getDocTypes();
            for (int i = 0; i < docTypes.length; i++)
            {
                final QName qname = docTypes[i].getDocumentElementName();
                final String uri = qname.getNamespaceURI();
                final String local = qname.getLocalPart();
                final SchemaTypeImpl sTypeImpl
                    = (SchemaTypeImpl)docTypes[i];
                final SchemaProperty sprop
                    = sTypeImpl.getElementProperty( qname );
                final SchemaType type = sprop.getType();
                final XmlObject xmlObj
                    = sTypeImpl.getParseObject();
                if (xmlObj != null)
                {
                    final XmlCursor curs = xmlObj.newCursor();
                    XmlBeansUtils.getAllNamespaces(curs,nsMap);
                    curs.dispose();
                }
                else
                {
                    // Only bind a new prefix when no earlier pass has mapped this URI already.
                    if ( reverseNSMap.get( uri ) == null )
                    {
                        if (nsMap.get( "" ) != null)
                        {
                            // Default namespace taken: pick the first free "nsN" prefix
                            String prefix;
                            // Example: with "", ns0 and ns1 already taken, the loop stops at j = 2
                            // and binds ns2.
                            int j = 0;
                            for (;;)
                            {
                                prefix = new StringBuffer( "ns" ).
                                    append( j ).
                                    toString();
                                if ( nsMap.get( prefix ) == null )
                                    break;
                                ++j;
                            }
                            nsMap.put( prefix,uri );
                        }
                        else
                            nsMap.put( "",uri );
                    }
                }
                // Refresh the inverse map so the prefixes bound for this type can be looked up by
                // its URI.
                fillInReverseNSMap();
                // A schema may bind no prefix to the URI, e.g. when it has no target namespace:
                // then only the unprefixed form below is offered.
                final ArrayList prfxs = reverseNSMap.get( uri ) == null
                    ? new ArrayList() : (ArrayList)reverseNSMap.get( uri );
                for (Iterator piter = prfxs.iterator();piter.hasNext();)
                {
                    final DocInfo di = new DocInfo();
                    di.prefix = (String)piter.next();
                    di.uri = uri;
                    di.type = type;
                    di.local = local;
                    nameSet.add( di );
                }
                // The unprefixed form is offered in addition to any prefixed ones;
                // XMLDocCompletionProposal then declares the URI as the default namespace.
                final DocInfo di = new DocInfo();
                di.prefix = "";
                di.uri = uri;
                di.type = type;
                di.local = local;
                nameSet.add( di );
            }
            // Proposal order follows the HashSet's iteration, not the order of the document types.
            for (Iterator iter = nameSet.iterator();iter.hasNext();)
            {
                final DocInfo di = (DocInfo)iter.next();
                final ICompletionProposal cp
                    = new XMLDocCompletionProposal( di,startOffset,null,null,null );
                proposals.add( cp );
            }
        }
        
        /**
         * Builds proposals for markup typed in content. Inside the root it offers the child
         * elements the parent's content model allows next and a close tag for the parent; with no
         * root, or a caret before it, it offers root-element proposals instead. Comment and
         * processing-instruction proposals are considered in both cases, and CDATA only once a
         * root exists; each is kept only if its isValidFor check passes at the offset.
         */
        private void getMarkupProposals( int offset,XmlDocObject obj,
                                         XMLPartitioner xp )
        {
            final IDocument d = obj.getDoc();
                
            final XmlDocObject root = xp.getRootStart();
            if ( (root != null) &&
                 (offset >= root.getOffset()) )
            {
                // The start tag enclosing the caret's object; when its schema type is known, that
                // type supplies the allowed children.
                XmlDocObject prntObj = obj.getStartTag();
                final SchemaType st = prntObj == null
                    ? null : prntObj.getSchemaType();
                if (st != null)
                {
                    SchemaUtil.elementsFromType( st,elements );
                }
                // Names the partitioner reports as unknown are also proposed, typed as ST_NO_TYPE.
                Iterator itr = xp.getUnknownNames();
                while (itr.hasNext())
                {
                    final QName nm = (QName)itr.next();
                    final ElementInfo ei
                        = new ElementInfo( nm,BuiltinSchemaTypeSystem.ST_NO_TYPE );
                    elements.add( ei );
                }
                // After the root's end tag there is no parent: no child element or close tag is
                // offered there.
                if ((prntObj != null) && (elements.size() > 0))
                {
                    // With a real schema type, the candidates are filtered by the content model; a
                    // parent without one keeps every candidate.
                    if ( (st != null) &&
                         (st != BuiltinSchemaTypeSystem.ST_NO_TYPE) )
                    {
                        // Advance the sequencer past the children before the offset
                        final SchemaTypeElementSequencer es
                            = st.getElementSequencer();
                        // The walk stops at the first child that starts after the offset, so only
                        // siblings before the caret are fed to the sequencer; children that are
                        // not start tags are skipped.
                        final Iterator chldItr = prntObj.elementIterator();
                        while (chldItr.hasNext())
                        {
                            final XmlDocObject chld
                                = (XmlDocObject)chldItr.next();
                            if (chld.getOffset() > offset)
                            {
                                break;
                            }
                            if (chld.isStart())
                            {
                                final QName chldNam = chld.getName();
                                es.next( chldNam );
                            }
                        }
                        // Keep an element only if the sequencer accepts it as the next child and
                        // its type is not abstract. For example, with a sequence of one a then one
                        // b and an a already before the caret, only b remains.
                        for (java.util.Iterator itr1 = elements.iterator();
                             itr1.hasNext();)
                        {
                            final ElementInfo ei
                                = (ElementInfo)itr1.next();
                            if (es.peek( ei.name ) && ( !ei.type.isAbstract() ) )
                                continue;
                            itr1.remove();
                        }
                   }
                    // One proposal is made for each prefix the parent has in scope for the
                    // element's URI; with none in scope, the QName's own prefix is used.
                    for (Iterator itr1 = elements.iterator(); itr1.hasNext(); )
                    {
                        final ElementInfo ei
                            = (ElementInfo)itr1.next();
                        final String uri = ei.name.getNamespaceURI();
                        final String lclPrt = ei.name.getLocalPart();
                            
                        final Iterator pitr = prntObj.getPrefixes( uri );
                        if (pitr.hasNext())
                        {
                            while (pitr.hasNext())
                            {
                                final String pfx = (String)pitr.next();
                                final XMLTagCompletionProposal
                                    cp = new XMLTagCompletionProposal( pfx,lclPrt,
                                                                       ei.type,startOffset,
                                                                       null,null,null );
                                // When the caret is still at startOffset nothing has been typed,
                                // so the proposal is kept; otherwise the proposal's isValidFor
                                // check decides.
                                if( (offset == startOffset) || cp.isValidFor( d,offset ) )
                                    proposals.add( cp );
                            }
                        }
                        else
                        {
                            final String pfx = ei.name.getPrefix();
                            final XMLTagCompletionProposal
                                cp = new XMLTagCompletionProposal( pfx,lclPrt,
                                                                   ei.type,startOffset,
                                                                   null,null,null );
                            if( (offset == startOffset) || cp.isValidFor( d,offset ) )
                                proposals.add( cp );                                    
                        }
                            
                    }
                }
        
                // Offer closing the enclosing element when the caret's object is incomplete
                // markup.
                if ((prntObj != null) && obj.isIncompleteMarkup())
                {
                    // True when the incomplete markup starts exactly where the parent start tag
                    // ends, meaning the element has no content yet; the flag is passed to the
                    // close-tag proposal.
                    final boolean empty = 
                        prntObj.getOffset() + prntObj.getLength() == obj.getOffset();
                    final CloseTagCompletionProposal clsTagPrpsl
                        = new CloseTagCompletionProposal( prntObj,startOffset,
                                                          null,null,null,empty );
                    if( clsTagPrpsl.isValidFor( d,offset ) )
                        proposals.add( clsTagPrpsl );
                }
            }
            else
                getDocProposals( offset );

            final XMLCommentCompletionProposal
                cmntPrpsl = new XMLCommentCompletionProposal( startOffset,
                                                              null );
            if( cmntPrpsl.isValidFor( d,offset ) )
                proposals.add( cmntPrpsl );
            // CDATA may only appear inside an element, so it is offered only once a root element
            // exists.
            if (root != null)
            {
                final XMLCDATACompletionProposal
                    cdataPrpsl = new XMLCDATACompletionProposal( startOffset,
                                                                 null );
                if( cdataPrpsl.isValidFor( d,offset ) )
                    proposals.add( cdataPrpsl );
            }
            final XMLPICompletionProposal piPrpsl
                = new XMLPICompletionProposal( startOffset,
                                               null );
            if( piPrpsl.isValidFor( d,offset ) )
                proposals.add( piPrpsl );
        }
        
        /**
         * Builds template proposals for the text to be replaced: the current selection if there is
         * one, otherwise the word ending at the offset. The word stops at whitespace and never
         * reaches back past lmt, the start of the caret's partition object. For example, with "ab
         * foo" and the caret after "foo", the word is "foo"; only templates whose names start with
         * it are offered, and every template is offered when the word is empty.
         */
        private void getTemplateProposals( ITextViewer vwr,
                                           int offst,
                                           int lmt )
        {
            final ISelectionProvider prvdr
                = vwr.getSelectionProvider();
            final ITextSelection txtSel
                = (ITextSelection)prvdr.getSelection();
            final int selLen = txtSel.getLength();
            final IDocument doc = vwr.getDocument();
            Region rgn;
            String wrd = "";
            if (selLen != 0)
            {
                final int selOffst = txtSel.getOffset();
                rgn = new Region( selOffst,selLen );
            }
            else
            {
                int wrdOffst = offst;

                try
                {
                    // Walk back to the start of the word before the offset
                    while (wrdOffst > 0)
                    {
                        if (wrdOffst <= lmt)
                            break;
                        final char c = doc.getChar( wrdOffst - 1);
                        if ( Character.isWhitespace( c ))
                            break;
                        --wrdOffst;
                    }
                    wrd = doc.get( wrdOffst,offst - wrdOffst );
                }
                catch( BadLocationException bl )
                {
                    // On a bad location the word stays empty, so every template is offered over
                    // the region reached so far.
                    OXFAppPlugin.log( bl,null );
                }
                rgn = new Region( wrdOffst,offst - wrdOffst );
            }
                
            final TemplateStore ts = OXFAppPlugin.getTemplateStore();
            final ContextTypeRegistry ctr = OXFAppPlugin.getContextTypeRegistry();
            // Only the first registered context type is used, for every template.
            final Iterator itr = ctr.contextTypes();
            final TemplateContextType tct
                = (TemplateContextType)itr.next();
            final int offstToUse = rgn.getOffset();
            final int lenToUse = rgn.getLength();
            final DocumentTemplateContext dtc
                = new DocumentTemplateContext( tct,doc,offstToUse,lenToUse );
            final Template tmpls[] = ts.getTemplates();
            for (int i = 0; i < tmpls.length; ++i)
            {
                final Template tmpl = tmpls[i];
                final String tmplNam = tmpl.getName();
                if ( (wrd.length() == 0) ||
                     tmplNam.startsWith( wrd ) )
                {
                    final XMLTemplateProposal tp
                        = new XMLTemplateProposal( tmpls[i],dtc,rgn );
                    proposals.add( tp );
                }
            }
        }
      
        /**
         * Proposes the attributes declared in the element's schema type that are neither
         * prohibited nor already on the element. With no type or attribute model nothing is added,
         * and the list is then sorted by display string.
         */
        private void getAttribProposals( int offset,XmlDocObject obj )
        {
            final SchemaType stype
                = obj.getSchemaType();
            final SchemaAttributeModel model = 
                ( (stype == null)
                  ? null
                  : stype.getAttributeModel() );
            if (model != null)
            {
                final SchemaLocalAttribute[] attribDecls
                    = model.getAttributes();
                    
                final HashMap map = new HashMap();
                for( int i = 0 ; i < attribDecls.length; ++i)
                {
                    final SchemaLocalAttribute attrDcl
                        = attribDecls[i];
                    if( attrDcl.getUse() != SchemaLocalAttribute.PROHIBITED )
                    {
                        final QName name = attrDcl.getName();
                        map.put( name,attrDcl );
                    }
                }
                // Drop attributes already present on the element
                final Iterator childIter = obj.attributeIterator();
                while (childIter.hasNext())
                {
                    final XmlDocObject child = (XmlDocObject)childIter.next();
                    // The scan ends at the first child that is not an attribute.
                    if (!child.isAnyAttr())
                    {
                        break;
                    }
                    // Attribute values come through the same iterator as names; only names are
                    // removed from the map.
                    if( child.isAttrVal() )
                        continue;
                    final QName name = child.getName();
                    map.remove( name );
                }
                final Set set = map.entrySet();
                for (Iterator iter = set.iterator();iter.hasNext();)
                {
                    final Map.Entry entry = (Map.Entry)iter.next();
                    final SchemaLocalAttribute attrDcl
                        = (SchemaLocalAttribute)entry.getValue();
                    final ICompletionProposal cp
                        = new XMLAttribCompletionProposal
                        ( attrDcl,startOffset,null,null );
                    proposals.add( cp );
                }
            }
            // Sorting the whole list depends on it holding attribute proposals only, which is the
            // case because this branch adds nothing else.
            Collections.sort(proposals, attribComparator);            
        }

        /**
         * Offers each entity the partitioner found declared, keeping a proposal only when its
         * isValidFor check passes at the offset.
         */
        private void getEntityRefProposals( int offst,IDocument doc,
                                            XMLPartitioner xp )
        {
            final Iterator itr = xp.getDeclaredEntities();
            while (itr.hasNext())
            {
                final String entNam = (String)itr.next();
                final EntityRefCompletionProposal
                    p = new EntityRefCompletionProposal( entNam,
                                                         startOffset,
                                                         null,null,null );
                if( p.isValidFor( doc,offst ) )
                    proposals.add( p );
            }
        }

        /**
         * Tries the branches in order and the first match wins: empty document, attribute
         * position, unclosed entity reference just before the caret, incomplete markup covering
         * the caret, and then, only for an explicit command, plain text or a start tag.
         * startOffset is set only while it is -1, so recomputations during one popup session keep
         * the first anchor.
         */
        public ICompletionProposal[] computeCompletionProposals( ITextViewer tv,
                                                                 int offset)
        {
            ICompletionProposal[] ret
                = null;
            try
            {
                final org.eclipse.jface.text.IDocument doc 
                    = tv.getDocument();
                final IDocumentExtension3 doc3
                    = (IDocumentExtension3)doc;
                // Looks up the partitioner registered under the partitioning name the constructor
                // sets; it maps offsets to XmlDocObject positions.
                final XMLPartitioner wp = (XMLPartitioner)
                    doc3.getDocumentPartitioner( ".xmlObjPosition" );
                final XmlDocObject curObj = wp.getPosition( offset );
                // prevObj is the object just before the caret, so a partition that ends at the
                // caret (e.g. "&am" or "<fo") is still found.
                final XmlDocObject prevObj
                    = (offset > 0) ? wp.getPosition( offset - 1) : curObj;
                        
                // Start of the caret's object, used as the lower bound for the template word.
                final int lmt = curObj.getOffset();
                if( doc.getLength() == 0 )
                {
                    // In an empty document, both templates and root proposals are anchored at
                    // offset 0.
                    startOffset = 0;
                    getTemplateProposals( tv,0,lmt );
                    getMarkupProposals( 0,curObj,wp );
                }
                else if( isOkForAttrib( curObj,offset ) )
                {
                    if (startOffset == -1)
                        startOffset = offset;
                    getAttribProposals( offset,curObj );
                }
                else if( prevObj.isUnclosedEntityRef() )
                {
                    if (startOffset == -1)
                    {
                        startOffset = prevObj.getOffset();
                    }
                    getEntityRefProposals( offset,doc,wp );
                }
                else if( prevObj.isIncompleteMarkup() &&
                         (prevObj.getOffset() <= offset) &&
                         (offset <= prevObj.getOffset() + prevObj.getLength() ) )
                {
                    if (startOffset == -1)
                        startOffset = prevObj.getOffset();
                    getMarkupProposals( offset,prevObj,wp );
                    getTemplateProposals( tv,offset,lmt );
                }
                else if( wasCommandInvocation )
                {
                    // Plain text: templates and markup at the caret.
                    if ( curObj.isText() )
                    {
                        if (startOffset == -1)
                            startOffset = offset;
                        getTemplateProposals( tv,offset,lmt );
                        getMarkupProposals( offset,curObj,wp );
                    }
                    else if (curObj.isStart())
                    {
                        // Only a start tag without attributes takes its own offset as the
                        // replacement anchor.
                        final Iterator itr = curObj.attributeIterator();
                        if (!itr.hasNext())
                        {
                            if (startOffset == -1)
                                startOffset = curObj.getOffset();
                        }
                        getMarkupProposals( offset,curObj,wp );
                    }
                }
                ret = new ICompletionProposal[proposals.size()];
                proposals.toArray( ret );
            }
            finally
            {
                elements.clear();
                nsMap.clear();
                reverseNSMap.clear();
                proposals.clear();
                // An empty or failed result resets the anchor, so the next request computes a
                // fresh one.
                if ( (ret == null) || (ret.length == 0 ) )
                    startOffset = -1;
            }
            return ret;
        }
        
        public IContextInformation[] computeContextInformation
            ( ITextViewer tv,int offset)
        {
            return null;
        }

        public char[] getCompletionProposalAutoActivationCharacters()
        {
            return proposalTriggerChars;
        }

        public char[] getContextInformationAutoActivationCharacters()
        {
            return infoTriggerChars;
        }

        public String getErrorMessage()
        {
            return "";
        }

        public IContextInformationValidator getContextInformationValidator()
        {
            return null;
        }
    }

    /**
     * Start of the text that proposals replace, shared with every proposal the processor creates;
     * -1 means the current popup session has no anchor yet.
     */
    private int startOffset = -1;
    
    private XMLContentAssistProcessor processor
        = new XMLContentAssistProcessor();

    private final SchemaFactory schemaFactory;

    /**
     * True when assist was requested explicitly; only then do plain text and existing start tags
     * get proposals.
     */
    private boolean wasCommandInvocation;

    /**
     * ContentAssistant calls this when the popup closes; clearing the anchor and the flag makes
     * the next session start fresh.
     */
    protected void possibleCompletionsClosed()
    {
        startOffset = -1;
        wasCommandInvocation = false;
    }

    public void setInCommandVocation( boolean b )
    {
       wasCommandInvocation = b; 
    }
    
    /**
     * Enables auto-activation after 50 ms and auto-insertion, and registers the processor for the
     * default content type under the same partitioning that computeCompletionProposals looks up.
     */
    public XMLContentAssistant( SchemaFactory sf,
                                StyledText txt )
    {
        enableAutoActivation( true );
        enableAutoInsert( true );
        setDocumentPartitioning( ".xmlObjPosition" );
        setContentAssistProcessor( processor,
                                   IDocument.DEFAULT_CONTENT_TYPE );
        setAutoActivationDelay( 50 );
        schemaFactory = sf;
    }
}
