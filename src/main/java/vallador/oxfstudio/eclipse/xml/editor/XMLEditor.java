/*
 * Text editor for XML that turns tabs in inserted text into spaces up to the next tab stop,
 * highlights the span from a start tag to its end tag around the caret, and sends content assist
 * through XMLContentAssistant. createSourceViewer builds the XMLSourceViewer. createPartControl
 * then sets its indent prefixes and creates the TabConverter. The tab width is the length of the
 * first default-content-type indent prefix, or 4 if there is none. Every document command passes
 * through XMLSourceViewer.customizeDocumentCommand into the TabConverter, unless doOperation has
 * set the shared ignoreTextConverters flag for an undo or redo.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import vallador.oxfstudio.eclipse.xml.contentassist.XMLContentAssistant;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultLineTracker;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.eclipse.ui.texteditor.IEditorStatusLine;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;

/**
 * Text editor for XML documents.
 * Tabs are expanded to spaces (4 by default). Content assist is
 * handled by the XMLContentAssistant.
 * @see vallador.oxfstudio.eclipse.xml.contentassist.XMLContentAssistant
 */
public class XMLEditor extends TextEditor {
	private static class TabConverter {
		// class to convert tabs to spaces
		
		// target for a tab 
		private final int tabRatio;
		
		/**
		 * Reused for every command; set() replaces its content with the new command text each
		 * time.
		 */
		private final ILineTracker lineTracker;
		
		TabConverter(int ratio, ILineTracker lnTrckr) {
			tabRatio= ratio;
			lineTracker= lnTrckr;
		}
		
		/**
		 * Appends spaces up to the next multiple of tabRatio and returns how many were added, so
		 * the caller can advance its column. For example, ratio 4 at column 6 gives 4 - 2 = 2
		 * spaces, reaching column 8. At column 8 a full 4 spaces are added. With a ratio of zero
		 * nothing is appended and the tab simply disappears.
		 */
		private int insertTabString(StringBuffer buf, int offstLn) {
			int ret;
			
			if(tabRatio != 0) {
				int rmndr= tabRatio - (offstLn % tabRatio);
				
				for(int i = 0 ; i < rmndr ; i++) {
					buf.append(' ');
				}
				
				ret= rmndr ;
				
			} else
				ret= 0;
			
			return ret;
		}
		
		void customizeDocumentCommand(IDocument doc, DocumentCommand cmd) {
			String text= cmd.text;
	
			if(text != null && text.indexOf('\t') > -1) {
				StringBuffer sb= new StringBuffer();
				
				// Line lengths from the tracker include the line delimiters, so each substring
				// below keeps its delimiter and copies it through unchanged.
				lineTracker.set(cmd.text);
				
				// if a tab is present...
				int lines= lineTracker.getNumberOfLines();
				
				try {
					for(int i= 0 ; i < lines ; i++) {
						int offst= lineTracker.getLineOffset(i);
						int endOffst= offst + lineTracker.getLineLength(i);
						
						String line= text.substring(offst, endOffst);
						
						int pos= 0;
						
						// Only the first line starts partway through a document line, so its
						// column is the insertion offset minus the start of that line. Later lines
						// start at column 0.
						if(i == 0) {
							IRegion firstLine= doc.getLineInformationOfOffset(cmd.offset);
							
							pos= cmd.offset - firstLine.getOffset();
						}
						
						for(int j= 0, len= line.length() ; j < len ; j++) {
							char c= line.charAt(j);
							
							if(c == '\t')
								pos+= insertTabString(sb, pos);
							else {
								sb.append(c);
								pos++;
							}
						}
					}
					
					// Only reached when every line converts; on BadLocationException the command
					// text stays as it was.
					cmd.text= sb.toString();
				} catch(BadLocationException ignored) {}
			}
		}
	}	// end of TabConverter
	
	private class XMLSourceViewer extends SourceViewer {
		// set during undo/redo so their document commands are not tab converted
		private boolean ignoreTextConverters = false;
		
		/**
		 * The superclass constructor takes the overview-visibility flag before the style, so the
		 * two arguments are swapped here.
		 */
		public XMLSourceViewer(Composite cmpst, IVerticalRuler vrtRule, IOverviewRuler ovrVwRul, int style, boolean ovrVwVisible) {
			super(cmpst, vrtRule, ovrVwRul, ovrVwVisible, style);
		}

		/**
		 * Shows the message as an error in the editor's status line; nothing happens when the
		 * editor offers no status line adapter.
		 */
		private void setStatusLineErrorMessage(String msg) {
			IEditorStatusLine stsLn= (IEditorStatusLine) XMLEditor.this.getAdapter(IEditorStatusLine.class);
			
			if(stsLn != null)
				stsLn.setMessage(true, msg, null);
		}
		
		/**
		 * Overrides indent prefixes only for content types whose configuration returns a non-empty
		 * array; other types keep the viewer's defaults.
		 */
		void updateIndentationPrefixes() {
			SourceViewerConfiguration cfg= XMLEditor.this.getSourceViewerConfiguration();
			String[] types= cfg.getConfiguredContentTypes(this);

			for(int i= 0 ; i < types.length ; i++) {
				String[] prefixes= cfg.getIndentPrefixes(this, types[i]);
				
				if(prefixes != null && prefixes.length > 0)
					setIndentPrefixes(prefixes, types[i]);
			}
		}

		public void doOperation(int op) {
			if(getTextWidget() != null || redraws()) {
				switch(op) {
				case UNDO:
				case REDO:
					// Undo and redo replay stored text, which must not be converted again. The
					// flag covers only the document commands of this operation.
					ignoreTextConverters= true;
					break;
					
				// Content assist is handled entirely here and never reaches super.doOperation. The
				// assistant is first marked as invoked by command, then any message it returns
				// goes to the status line.
				case CONTENTASSIST_PROPOSALS:
					((XMLContentAssistant)fContentAssistant).setInCommandVocation(true);
					
					String msg= fContentAssistant.showPossibleCompletions();
					
					setStatusLineErrorMessage(msg);
					
					return;
				}
				
				super.doOperation(op);
				// Undo and redo change the document without a document command, so the flag is
				// cleared here too, before the next typed command.
				ignoreTextConverters= false;
			}
		}
		
		protected void customizeDocumentCommand(DocumentCommand cmd) {
			// The superclass customization runs first, so tab conversion works on text already
			// changed by it.
			super.customizeDocumentCommand(cmd);
			
			// tabConverter is only created in createPartControl
			if(!ignoreTextConverters) {
				if(tabConverter != null) {
					IDocument doc= getDocument();
					
					tabConverter.customizeDocumentCommand(doc, cmd);
				}
			}
			
			ignoreTextConverters= false;
		}
	}			// end of XMLSourceViewer

		/**
		 * Null until createPartControl runs; customizeDocumentCommand checks for this.
		 */
		private TabConverter tabConverter;
		/**
		 * Builds a default XMLConfiguration from the same provider.
		 */
		public XMLEditor(IXMLDocumentProvider dp) {
		this(dp, new XMLConfiguration(dp, true));
		
		// the IXMLDocumentProvider is passed on to the XMLConfiguration
		
	}
		public XMLEditor(IXMLDocumentProvider dp, XMLConfiguration cfg) {
		super();
		setDocumentProvider(dp);
		setSourceViewerConfiguration(cfg);
		
	}
		/**
		 * Returns the caret offset of the text widget; the viewer must already exist.
		 */
		private int getCaretOffset() {
		ISourceViewer sv= getSourceViewer();
		StyledText st= sv.getTextWidget();
		int ret= st.getCaretOffset();
		
		return ret;
	}
	public void createActions() {
		super.createActions();
		
		// Registering the action under the content-assist command id lets the key binding and
		// XMLEditorActionContributor find it by that id.
		IAction act= new ContentAssistAction(XMLEditorActionContributor.BUNDLE, XMLEditorActionContributor.RES_PREFIX, this);
		act.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
		setAction(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS, act);
	}
	/**
	 * Determines the range of the highlight from the
	 * location of the start-tag to the end-tag including
	 * the characters enclosed
	 **/
	 protected void handleCursorPositionChanged() {
		int start= getCaretOffset();
		int length= 0;
		
		// The caret is read before the superclass call, and that position decides the highlight.
		super.handleCursorPositionChanged();
		
		IDocument doc= getDocument();
		
		if(doc instanceof IDocumentExtension3) {
			IDocumentExtension3 doc3= (IDocumentExtension3)doc;
			XMLPartitioner dpart= (XMLPartitioner)doc3.getDocumentPartitioner(".xmlObjPosition");
			
			if(dpart != null) {
				// A position that is not a start tag, comment or processing instruction (for
				// example text between tags) is moved to its start tag. The highlight then runs to
				// the end of the matching end tag. For example, a start tag at 10 and an end tag
				// at 40 of length 6 give start 10 and length 46 - 10 = 36. Without an end tag only
				// the object itself is covered.
				XMLPartitioner.XmlDocObject startObj= dpart.getPosition(start);
				
				// if not start of document or end-of-document
				if(!startObj.isStartDoc() && !startObj.isEndDoc()) {
					if(!startObj.isStart() && !startObj.isComment() && !startObj.isProcInst()) {
						XMLPartitioner.XmlDocObject st= startObj.getStartTag();
						
						if(st != null)
							startObj= st;
					}
					
					XMLPartitioner.XmlDocObject end= startObj.getEndTag();
					
					if(end == null)
						end= startObj;
					
					start= startObj.getOffset();
					length= (end.getOffset() + end.getLength()) - startObj.getOffset();
				}
			}
		}
		
		// Without a partitioner, or at the document's start or end, this is a zero-length range at
		// the caret.
		setHighlightRange(start, length, false);
	}

	protected ISourceViewer createSourceViewer(Composite prnt, IVerticalRuler rule, int styl) {
		ISharedTextColors shrdTxtClrs= getSharedColors();
		
		// The ruler is created before the viewer so that getOverviewRuler returns it for the
		// constructor.
		fOverviewRuler= createOverviewRuler(shrdTxtClrs);
		
		IOverviewRuler ovrVwRul= getOverviewRuler();
		boolean ovrVwRulVisible= isOverviewRulerVisible();
		ISourceViewer ret= new XMLSourceViewer(prnt, rule, ovrVwRul, styl, ovrVwRulVisible);
		
		// Called for its side effect of creating the decoration support for the new viewer.
		getSourceViewerDecorationSupport(ret);
		StyledText txt= ret.getTextWidget();
		
		// Name the StyledText after the editor input
		IEditorInput in= getEditorInput();
		
		String id= in.getToolTipText();
		// Tags the widget with the input's tooltip text; doSetInput keeps this tag current when
		// the input changes.
		txt.setData("name", id);
		
		return ret;
	}
	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);

		// Update to new StyledText
		ISourceViewer svwr= getSourceViewer();
		if(svwr != null) {
			StyledText st= svwr.getTextWidget();
			if(st != null) {
				String id= input.getToolTipText();
				st.setData("name", id);
			}
		}
	}

	/**
	 * Null until the source viewer has been created.
	 */
	public IDocument getDocument() {
		ISourceViewer sv= getSourceViewer();
		IDocument ret= sv == null ? null : sv.getDocument();
		
		return ret;
	}
	public void dispose() {
		super.dispose();
		
		// Both constructors set an XMLConfiguration, so the cast holds; it is disposed after the
		// superclass.
		XMLConfiguration cfg= (XMLConfiguration)getSourceViewerConfiguration();
		
		if(cfg != null)
			cfg.dispose();
	}
		/**
		 * Returns the viewer's selection as a Point of offset and length; the viewer must exist.
		 */
		public Point getSelectedRange() {
		ISourceViewer v= getSourceViewer();
		Point ret = v.getSelectedRange();
		
		return ret;
	}
	public void createPartControl(Composite prnt) {
		super.createPartControl(prnt);
		
		// update indentation patterns
		XMLSourceViewer vwr= (XMLSourceViewer)getSourceViewer();
		vwr.updateIndentationPrefixes();
		
		// instantiate tab converter
		DefaultLineTracker lnCnvrtr= new DefaultLineTracker();
		SourceViewerConfiguration cfg= getSourceViewerConfiguration();
		String[] pfxs= (cfg == null ? null : cfg.getIndentPrefixes(vwr, IDocument.DEFAULT_CONTENT_TYPE));
		// For example, a prefix of four spaces gives 4, while a prefix of a single tab gives 1.
		int tbSiz= ((pfxs == null || pfxs.length == 0) ? 4 /* default */ : pfxs[0].length());
		
		tabConverter= new TabConverter(tbSiz, lnCnvrtr);
	}
	/**
	 * Answers a request for XMLEditor itself with this editor and passes every other type to the
	 * superclass.
	 */
	public Object getAdapter(Class adptr) {
		return (XMLEditor.class == adptr ? this : super.getAdapter(adptr));
	}
}
