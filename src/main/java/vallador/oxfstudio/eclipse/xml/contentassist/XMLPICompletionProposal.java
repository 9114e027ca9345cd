/*
 * Proposes an empty processing instruction: apply replaces the text from startOffset to the caret
 * with "<??>" and places the caret between the two question marks, e.g. at 12 when startOffset is
 * 10.
 */
package vallador.oxfstudio.eclipse.xml.contentassist;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.graphics.Image;

public class XMLPICompletionProposal
    extends AbstractXMLCompletionProposal
{
    XMLPICompletionProposal( int so,Image img )
    {
        super( so,null,img,null );
    }

    protected String getText()
    {
        return "<?";
    }

    public void apply( IDocument doc )
    {
        // Passing startOffset as the offset replaces nothing, so "<??>" is simply inserted.
        apply( doc,(char)0,startOffset );
    }
    
    public void apply( IDocument doc,char trigger,int offset )
    {
        try
        {
            doc.replace( startOffset,offset - startOffset,"<??>" );
            final int len = "<?".length();
            setCursorPosition( startOffset + len );
        }
        catch( BadLocationException bl )
        {
            OXFAppPlugin.log( bl,null );
        }
    }

    public String getDisplayString()
    {
        return "<??>";
    }
}
