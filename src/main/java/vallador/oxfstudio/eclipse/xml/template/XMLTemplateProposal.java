package vallador.oxfstudio.eclipse.xml.template;

import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateProposal;

/**
 * A template inserted over the given region of the context's document.
 */
public class XMLTemplateProposal extends TemplateProposal {

	public XMLTemplateProposal(Template tmpl, DocumentTemplateContext ctx, Region rgn) {
		super(tmpl, ctx, rgn, null);
	}
}
