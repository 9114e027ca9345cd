/*
 * Proposes a root element start tag together with the declaration of its namespace. The
 * constructor builds the display name and the xmlns text from a DocInfo, and apply replaces the
 * typed text with both, leaving the tag open for more attributes.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

class XMLDocCompletionProposal extends AbstractXMLCompletionProposal
{
    private final String tag;
    private final String displayString;
    private final String nsDecl;
    private final DocInfo docInfo;

    protected String getText()
    {
        return tag;
    }
        
    XMLDocCompletionProposal( DocInfo di,int so,Image img,IContextInformation ci,
                              String ai )
    {
        super( so,ai,img,ci );
        docInfo = di;
            
        // With an empty prefix the URI becomes the default namespace: local root and URI u give
        // the display string root and the text xmlns="u".
        if( (docInfo.prefix == null) || docInfo.prefix.length() == 0 )
        {
            displayString = docInfo.local;
            nsDecl = new StringBuffer( " xmlns=\"" ).
                append( docInfo.uri ).
                append( "\"" ).
                toString();
        }
        else
        {
            displayString = new StringBuffer( docInfo.prefix ).
                append( ":" ).
                append( docInfo.local ).
                toString();
            nsDecl = new StringBuffer( " xmlns:" ).
                append( docInfo.prefix ).
                append( "=\"" ).
                append( docInfo.uri ).
                append( "\" " ).
                toString();
        }
        tag = displayString;
    }

    public void apply( IDocument doc,char trigger,int offset)
    {
        try
        {
            // Example: prefix p, local root and URI u insert <p:root xmlns:p="u" followed by a
            // space. The caret lands after that trailing space because no closing '>' is written.
            final String newText = "<" + tag + nsDecl;
            final int cpos = startOffset + newText.length();
            setCursorPosition( cpos );
            doc.replace( startOffset,offset - startOffset,newText );                
        }
        catch( BadLocationException bl )
        {
            OXFAppPlugin.log( bl,null );
        }
    }

    public String getDisplayString()
    {
        return tag;
    }
}
