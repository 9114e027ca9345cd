/*
 * Configures the XML source viewer from the document provider's SchemaFactory: content types,
 * colouring, content assist, hovers, indentation and background checking. Colouring and
 * reconciling both rely on the XMLPartitioner installed under the ".xmlObjPosition" partitioning.
 * The reconciler reparses the whole document 200 ms after edits stop, optionally validates it, and
 * replaces the file's XMLProblem markers with one per collected error. Where the parse produced a
 * tree, each marker is placed over the element at the error. The ColorManager owns the colours
 * handed to the repairer, so dispose must run once the viewer is finished with them.
 */
package vallador.oxfstudio.eclipse.xml.editor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.contentassist.XMLContentAssistant;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner.XmlDocObject;
import vallador.oxfstudio.eclipse.xml.presentation.XMLDamager;
import vallador.oxfstudio.eclipse.xml.presentation.XMLRepairer;
import vallador.oxfstudio.eclipse.xml.util.EclipseDocumentReader;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.XMLReaderExtension;

import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlLineNumber;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IAutoIndentStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

public class XMLConfiguration extends SourceViewerConfiguration {

    /**
     * One strategy instance is shared by every content type and every call.
     */
    private XMLAutoIndentStrategy indentStrategy = new XMLAutoIndentStrategy();
    private final ColorManager colorManager = new ColorManager();
    private final IXMLDocumentProvider docProvider;
    /**
     * When true, a successful parse is followed by schema validation, whose errors become markers
     * as well.
     */
    private final boolean validate;

    public XMLConfiguration(IXMLDocumentProvider dp, boolean v) {
        docProvider = dp;
        validate = v;
    }

    /**
     * Content types come straight from the schema factory, one per schema type it reports.
     */
    public String[] getConfiguredContentTypes(ISourceViewer srcVwr) {
        SchemaFactory sf = docProvider.getSchemaFactory();
        String[] ret = sf.getTypes();
        return ret;
    }

    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        PresentationReconciler reconciler = new PresentationReconciler();
        // Uses the XMLPartitioner's partitioning, so damage and repair work on its element
        // positions.
        reconciler.setDocumentPartitioning(".xmlObjPosition");
        SchemaFactory sf = docProvider.getSchemaFactory();
        String[] types = sf.getTypes();
        final int[] fonts = { SWT.NORMAL, SWT.BOLD };
        final Color[] colors = {
                colorManager.getColor(IXMLColorConstants.RESTAG),
                colorManager.getColor(IXMLColorConstants.STRING),
                colorManager.getColor(IXMLColorConstants.TAG)};
        HashMap typeToStyleMap = new HashMap();
        // Type i gets colors[i % 3] and fonts[i % 2], so the pairings repeat every six types: i=0
        // is RESTAG normal, i=3 RESTAG bold, i=4 STRING normal.
        for (int i = 0; i < types.length; i++) {
            String type = types[i];
            typeToStyleMap.put(
                    type,
                    new TextAttribute(
                        colors[i % colors.length],
                        null,
                        fonts[i % fonts.length]));
        }
        XMLRepairer xr = new XMLRepairer(typeToStyleMap);
        XMLDamager xd = new XMLDamager();
        // Damager and repairer are registered only for the default content type; the repairer
        // picks per-type styles from the map it was given.
        reconciler.setDamager(xd, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(xr, IDocument.DEFAULT_CONTENT_TYPE);
        return reconciler;
    }

    public IReconciler getReconciler(ISourceViewer srcVwr) {
        // Passing false makes the reconciler non-incremental, so MonoReconciler calls
        // reconcile(IRegion) and the dirty-region overload is never used.
        MonoReconciler mr = new MonoReconciler(new IReconcilingStrategy() {
            private IDocument doc;
            private final XMLReaderExtension xmlReader = new XMLReaderExtension();
            // This list is the options' error listener, so parse and validation errors both
            // collect here. It is cleared at the start of each pass.
            private ArrayList errs = new ArrayList();
            private final XmlOptions opts = new XmlOptions();
            private XMLPartitioner partitioner;
            {
                // Line numbers must be loaded for the XmlLineNumber bookmarks used as a position
                // fallback below.
                opts.setLoadLineNumbers();
                opts.setLoadUseXMLReader(xmlReader);
                opts.setErrorListener(errs);
            }
            // doc, file and partitioner are filled by setDocument, which must run before any
            // reconcile.
            private IFile file;

            public void reconcile(DirtyRegion drNotUsed, IRegion srNotUsed) {
            }
            public void reconcile(IRegion r) {
                // The region argument is ignored; the whole document is reread through
                // EclipseDocumentReader each time.
                errs.clear();
                EclipseDocumentReader rdr = new EclipseDocumentReader(doc, null, null);
                // A one-element array lets the anonymous runnable read the parse result; it stays
                // null when parsing throws.
                final XmlObject[] ret = new XmlObject[1];
                try {
                    SchemaFactory sf = docProvider.getSchemaFactory();
                    SchemaTypeSystem typeSys = sf.getTypeSystem();
                    ret[0] = typeSys.parse(rdr, null, opts);
                    if (validate)
                        ret[0].validate(opts);
                } catch (IOException e) {
                    OXFAppPlugin.log(e, null);
                } catch (XmlException e) {
                    // Well-formedness errors arrive as an XmlException; merging its errors makes
                    // them reported just like validation errors.
                    errs.addAll(e.getErrors());
                } finally {
                    // Markers are rebuilt in finally, so they are refreshed even after a failed
                    // parse, and an empty error list clears them.
                    try {
                        OXFAppPlugin.getWorkspace().run(
                            new IWorkspaceRunnable() {
                                public void run(IProgressMonitor monitor) {
                                    try {
                                        // Removes this file's markers of the problem type, not
                                        // those of child resources, before new ones are created.
                                        file.deleteMarkers("vallador.oxfstudio.eclipse.XMLProblem", false, IResource.DEPTH_ZERO);
                                    } catch (CoreException e) {
                                        OXFAppPlugin.log(e, null);
                                    }
                                    for (Iterator iter = errs.iterator(); iter.hasNext();) {
                                        XmlError e = (XmlError) iter.next();
                                        try {
                                            IMarker m = file.createMarker("vallador.oxfstudio.eclipse.XMLProblem");
                                            String msg = e.getMessage();
                                            m.setAttribute(IMarker.MESSAGE, msg);
                                            m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                                            // TRANSIENT false makes the markers persistent across
                                            // sessions.
                                            m.setAttribute(IMarker.TRANSIENT, false);
                                            int line = e.getLine();
                                            int col = e.getColumn();
                                            // Without a position, fall back to the first element's recorded line number
                                            if (line == -1 && ret[0] != null) {
                                                XmlCursor crsr = ret[0].newCursor();
                                                // Walks forward from the document start to the first
                                                // element start, or to the end if there is none.
                                                while (!crsr.isStart() && !crsr.isEnddoc())
                                                    crsr.toNextToken();
                                                if (crsr.isStart()) {
                                                    XmlLineNumber xln = (XmlLineNumber) crsr.getBookmark(XmlLineNumber.class);
                                                    if (xln != null) {
                                                        line = xln.getLine();
                                                        col = xln.getColumn();
                                                    }
                                                }
                                                crsr.dispose();
                                            }
                                            // Errors that still have no positive line get a marker
                                            // carrying only the message and severity.
                                            if (line > 0) {
                                                m.setAttribute(IMarker.LINE_NUMBER, line);
                                                int startOffset, endOffset;
                                                if (ret[0] == null) {
                                                    startOffset = XMLPartitioner.calcOffset(doc, line - 1, col - 1);
                                                    endOffset = startOffset + 1;
                                                } else {
                                                    int o = XMLPartitioner.calcOffset(doc, line - 1, col - 1);
                                                    // Looks up the element at the character just before
                                                    // the reported position, or at offset 0 itself.
                                                    XmlDocObject p = partitioner.getPosition(o > 0 ? o - 1 : o);
                                                    if (p == null) {
                                                        startOffset = XMLPartitioner.calcOffset(doc, line - 1, col - 1);
                                                        endOffset = startOffset + 1;
                                                    } else {
                                                        // An end tag is mapped to its start tag, so the
                                                        // marker covers the opening tag.
                                                        if (p.isEnd())
                                                            p = p.getStartTag();
                                                        startOffset = p.getOffset();
                                                        endOffset = p.getOffset() + p.getLength();
                                                    }
                                                }
                                                m.setAttribute(IMarker.CHAR_START, startOffset);
                                                m.setAttribute(IMarker.CHAR_END, endOffset);
                                            }
                                        } catch (CoreException ex) {
                                            OXFAppPlugin.log(ex, null);
                                        }
                                    }
                                }
                            },
                            null,
                            IWorkspace.AVOID_UPDATE,
                            null);
                    } catch (CoreException ex) {
                        OXFAppPlugin.log(ex, null);
                    }
                }
            }
            public void setDocument(IDocument d) {
                doc = d;
                file = docProvider.getFile(doc);
                // Same partitioning the indent strategy and presentation reconciler read.
                partitioner = (XMLPartitioner) ((IDocumentExtension3) doc).getDocumentPartitioner(".xmlObjPosition");
            }
        }, false);
        // Reconciling waits 200 ms after the last change before reparsing.
        mr.setDelay(200);
        return mr;
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getContentAssistant(ISourceViewer)
     */
    public IContentAssistant getContentAssistant(ISourceViewer sv) {
        SchemaFactory sf = docProvider.getSchemaFactory();
        StyledText txt = sv.getTextWidget();
        XMLContentAssistant ret = new XMLContentAssistant(sf, txt);
        return ret;
    }
    public void dispose() {
        // Releases the colours used by the repairer's TextAttributes; the viewer must no longer
        // paint with them.
        colorManager.dispose();
    }

    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getIndentPrefixes(ISourceViewer, String)
     */
    public String[] getIndentPrefixes(ISourceViewer srcVwr, String cntntTyp) {
        // Prefixes removed on shift left: four spaces, a tab, one to three spaces then a tab, or
        // nothing.
        return new String[] { "    ", "\t", " \t", "  \t", "   \t", "" };
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getDefaultPrefixes(ISourceViewer, String)
     */
    public String[] getDefaultPrefixes(ISourceViewer srcVwr, String cntntTyp) {
        // Default prefixes reuse the indent prefix list.
        return getIndentPrefixes(srcVwr, cntntTyp);
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getTabWidth(ISourceViewer)
     */
    public int getTabWidth(ISourceViewer sourceViewer) {
        // Matches XMLAutoIndentStrategy's getTabWidthPreference, so indent widths agree with what
        // is shown.
        return 8;
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAnnotationHover(ISourceViewer)
     */
    public IAnnotationHover getAnnotationHover(ISourceViewer srcVwr) {
        return new AnnotationHover();
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getConfiguredTextHoverStateMasks(ISourceViewer, String)
     */
    public int[] getConfiguredTextHoverStateMasks(ISourceViewer srcVwr, String cntntTyp) {
        // Only the no-modifier state mask is configured, so hovers are shown without modifier
        // keys.
        return new int[] { SWT.NONE };
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getTextHover(ISourceViewer, String)
     */
    public ITextHover getTextHover(ISourceViewer srcVwr, String cntntTyp) {
        return new TextHover();
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getTextHover(ISourceViewer, String, int)
     */
    public ITextHover getTextHover(ISourceViewer srcVwr, String ct, int sm) {
        // Every state mask gets the same TextHover as the two-argument form.
        return getTextHover(srcVwr, ct);
    }
    /**
     * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getAutoIndentStrategy(ISourceViewer, String)
     */
    public IAutoIndentStrategy getAutoIndentStrategy(ISourceViewer srcVwr, String cntntTyp) {
        // The same shared instance is returned whatever the content type.
        return indentStrategy;
    }
}
