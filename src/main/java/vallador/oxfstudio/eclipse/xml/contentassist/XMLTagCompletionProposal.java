/*
 * Proposes an element start tag. The constructors build "prefix:local", or just the local name
 * when the prefix is empty, as the display string, and the same name after '<' as the inserted
 * text; apply puts that text in place of what was typed since startOffset.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import javax.xml.namespace.QName;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.apache.xmlbeans.SchemaType;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;

class XMLTagCompletionProposal
    extends AbstractXMLCompletionProposal
{
    private final String tag;
    private final String displayString;

    protected String getText()
    {
        return tag;
    }

    XMLTagCompletionProposal( QName nm,SchemaType st,int so,Image img,
                              IContextInformation ci,String ai )
    {
        this( nm.getPrefix(),nm.getLocalPart(),st,so,img,ci,ai );
    }
    
    /**
     * The prefix must be non-null; an empty one yields an unprefixed name.
     */
    XMLTagCompletionProposal( String pfx,String lclPrt,SchemaType st,
                              int so,Image img,
                              IContextInformation ci,String ai )
    {
        super( so,ai,img,ci );
        displayString = pfx.length() == 0
            ? lclPrt
            : pfx + ":" + lclPrt;
        tag = "<" + displayString;
    }
    
    /**
     * Example: with startOffset 10, the caret at 12 after "<p" and the tag "<p:item", the two
     * typed characters are replaced and the caret moves to 17, just past the name, with the tag
     * left open.
     */
    public void apply( IDocument doc,char trigger,int offset)
    {
        try
        {
            final int cpos = startOffset + tag.length();
            setCursorPosition( cpos );
            doc.replace( startOffset,offset - startOffset,tag );                
        }
        catch( BadLocationException bl )
        {
            OXFAppPlugin.log( bl,null );
        }
    }

    public String getDisplayString()
    {
        return displayString;
    }
}
