/*
 * Checks page-flow.xml files for well-formedness and schema validity during Eclipse builds, and
 * turns each error into a problem marker on the file. A full build walks every resource proxy of
 * the project, and other builds walk the resource delta. Either way the inner visitor collects
 * editor inputs for matching files that are not open in an editor. build(int, Map,
 * IProgressMonitor) then connects each input to the shared document provider, checks it with
 * build(IFile, IDocument), and disconnects it. The error list and the parse options are fields
 * reused for every file.
 */
package vallador.oxfstudio.eclipse.xml.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.wac.model.WACDocumentProvider;
import vallador.oxfstudio.eclipse.xml.editor.XMLPartitioner;

import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Performs well-formedness and schema validation checks on page-flow.xml files.
 */
public class XMLBuilder extends IncrementalProjectBuilder {

    /**
     * Marker type used both to create markers and to delete the earlier ones before a file is
     * rechecked.
     */
    public static final String PROBLEM_MARKER_ID = "vallador.oxfstudio.eclipse.XMLProblem";


    /**
     * Collects the inputs to check. build clears fileInputs before each walk, so only files from
     * the current build are checked.
     */
    private class Visitor implements IResourceDeltaVisitor, IResourceProxyVisitor {
		final Collection fileInputs = new ArrayList();

		/* (non-Javadoc)
		 * @see org.eclipse.core.resources.IResourceDeltaVisitor#visit(org.eclipse.core.resources.IResourceDelta)
		 */
		
		public boolean visit(IResourceDelta delta)
		{
			// Passes every delta that is not a plain CHANGED, including added and removed
			// resources, and CHANGED deltas that carry the CONTENT flag. Removed files are later
			// skipped by the exists() check in build.
			if (delta.getKind() != IResourceDelta.CHANGED || (delta.getFlags() & IResourceDelta.CONTENT) != 0 ||
			         delta.getKind() == IResourceDelta.ADDED) {
				IResource r = delta.getResource();
				if (r instanceof IFile) {
					IFile f = (IFile) r;
					String n = f.getName();
					if (n.equals("page-flow.xml")) {

					    FileEditorInput fei = new FileEditorInput(f);
					    
					    // Don't build any file that's already open in an editor.
		                if (!isFileOpened(fei))
		                    fileInputs.add(fei);
					}
				}
			}
			// Returning true lets the walk descend into the children of folders.
			return true;
		}

		//
		// Called for each resource when the whole project is visited
		// during a full build. Files open for edit are skipped.
		//
		public boolean visit(IResourceProxy rproxy) {
			// Folders are not collected, but still return true so their members are visited.
			if (rproxy.getType() == IResource.FILE) {
				String n = rproxy.getName();
				if (n.equals("page-flow.xml")) {
				    IFile f = (IFile) rproxy.requestResource();
		            FileEditorInput fei = new FileEditorInput(f);
		            
		            if (!isFileOpened(fei))
		                fileInputs.add(fei);
				}
			}
			return true;
		}
		
		/**
		 * Treats the file as open when the shared provider already holds a document for it.
		 */
		private boolean isFileOpened(FileEditorInput fei) {
		    IDocument doc = docProvider.getDocument(fei);
		    
		    if (doc != null) {
		        return true;
		    }
		    
		    return false;
		}
    }

    /**
     * Shared provider that supplies both the documents to check and the schema factory used to
     * parse them.
     */
    private final WACDocumentProvider docProvider =
      WACDocumentProvider.instance();
    private final Visitor visitor = new Visitor();
    /**
     * Filled during parse and validate by the error listener set in the constructor, plus any
     * errors carried by an XmlException. Each entry becomes one marker.
     */
    private final ArrayList errs = new ArrayList();
    private final XmlOptions opts = new XmlOptions();
    

    public XMLBuilder() {
        // Line numbers let every XmlError report a line and column, which the marker code needs to
        // place its range.
        opts.setLoadLineNumbers();
        
        XMLReaderExtension xmlReader = new XMLReaderExtension();
        opts.setLoadUseXMLReader( xmlReader );
        
        opts.setErrorListener( errs );
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IncrementalProjectBuilder#build(int, java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IProject[] build(
        int kind,
        Map args,
        IProgressMonitor monitor)
        throws CoreException {

        IProject prj = getProject();
        // Cleared so that files collected by an earlier build are not checked again.
        visitor.fileInputs.clear();
        if (kind == IncrementalProjectBuilder.FULL_BUILD) {
            prj.accept(visitor, IResource.NONE);
        }
        else {
            // getDelta returns null when no earlier build state exists; then nothing is checked.
            IResourceDelta delta = getDelta(prj);
            if (delta != null) {
                delta.accept(visitor);
            }
        }
        
        int fCount = visitor.fileInputs.size();
        
        // One unit of work per collected file, reported after each check.
        if (fCount > 0) {
            String tskName = OXFAppPlugin.getResourceString("XMLBuilder.tskNam");
            monitor.beginTask(tskName, fCount);

            // A cancel stops the loop early, but monitor.done() still runs.
            for (Iterator i = visitor.fileInputs.iterator(); i.hasNext() && !monitor.isCanceled(); ) {
                FileEditorInput fei = (FileEditorInput) i.next(); 

                IFile f = fei.getFile();
                
                // Skips files deleted since the walk, such as those reached through REMOVED
                // deltas.
                if (!f.exists())
                    continue;
                // connect makes the provider load the file's document, which getDocument then
                // returns. disconnect afterwards releases it.
                docProvider.connect(fei);
                IDocument doc = docProvider.getDocument(fei);
                
                String subTask = tskName + " " + f.getName();
                monitor.subTask(subTask);
                build(f, doc);
                docProvider.disconnect(fei);
                monitor.worked(1);
            }
            
            monitor.done();
            
        }
        
        // Null means no other projects are asked for deltas in the next build.
        return null;
    }

	/**
	 * Parses the document text against the schema, validates it, and replaces the file's markers
	 * with one per collected error. The document must have an XMLPartitioner registered under
	 * ".xmlObjPosition".
	 */
	public void build(IFile file, IDocument doc) {
		errs.clear();
		EclipseDocumentReader rdr = new EclipseDocumentReader(doc, null, null);
		XMLPartitioner partitioner =
			(XMLPartitioner) ((IDocumentExtension3) doc).getDocumentPartitioner(".xmlObjPosition");
		// Stays null when parsing fails, which decides below how a marker range is computed.
		XmlObject obj = null;
		try {
		    SchemaFactory sf = docProvider.getSchemaFactory();
		    SchemaTypeSystem st = sf.getTypeSystem();
			obj = st.parse(rdr, null, opts);
			// Validation errors go to errs through the options' listener; they do not raise an
			// exception.
			obj.validate(opts);
		} catch (IOException e) {
		    OXFAppPlugin.log(e, null);
		} catch (XmlException e) {
			Collection c = e.getErrors();
			errs.addAll(c);
		} finally {
			try {
				// Runs even when parsing failed, so the old markers are removed before the markers
				// for this run are added.
				file.deleteMarkers(PROBLEM_MARKER_ID, false, IResource.DEPTH_ZERO);
			} catch (CoreException e) {
			    OXFAppPlugin.log(e, null);
			}
			for (Iterator iter = errs.iterator(); iter.hasNext();) {
				XmlError e = (XmlError) iter.next();
				int startOffset, endOffset;
				try {
					IMarker m = file.createMarker(PROBLEM_MARKER_ID);
					
					String msg = e.getMessage();
				
					m.setAttribute(IMarker.MESSAGE, msg);
	
					m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
					m.setAttribute(IMarker.TRANSIENT, false);
					
					int line = e.getLine();
					int col = e.getColumn();
					// Errors without a line number get a marker with no line or character range.
					if (line > 0) {
						m.setAttribute(IMarker.LINE_NUMBER, line);
						if (obj == null) {
							startOffset = XMLPartitioner.calcOffset(doc, line - 1, col - 1);
							endOffset = startOffset + 1;
						} else {
							int o =
								XMLPartitioner.calcOffset(doc, line - 1, col - 1);
							// Looks up the partition at the character just before the error
							// offset; an offset of 0 stays 0. For example, o = 120 looks up
							// position 119.
							XMLPartitioner.XmlDocObject p = partitioner.getPosition(o > 0 ? o -1 : o );
	
							if (p == null) {
								startOffset = XMLPartitioner.calcOffset(doc, line - 1, col - 1);
								endOffset = startOffset + 1;
							} else {
								// For an end tag, the marker covers the matching start tag
								// instead.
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
	}
}
