package vallador.oxfstudio.eclipse.monitor.statements;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.resources.FileVisitor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Finds the debug attributes of the .xpl files and keeps one statement list per file in
 * DebugStatementContentProvider.getDebugStatements().
 */
class XPLVisitor extends FileVisitor {
	private static final Pattern DEBUG_ATTR= Pattern.compile("\\sdebug\\s*=\\s*(\"[^\"]*\"|'[^']*')");

	/**
	 * Collects a statement for each element with a debug attribute. The locator stands at the end
	 * of the start tag, so the attribute is looked up in the tag's text.
	 */
	private static class Handler extends DefaultHandler {
		private final IFile file;
		private final Document doc;
		private final ArrayList statements= new ArrayList();
		private Locator locator;

		Handler(final IFile f, final Document d) {
			super();
			this.file= f;
			this.doc= d;
		}

		public void setDocumentLocator(final Locator l) {
			this.locator= l;
		}

		public void startElement(final String uri, final String localName, final String qName, final Attributes atts) throws SAXException {
			final String msg= atts.getValue("", "debug");
			if (msg != null) {
				try {
					final int end= this.doc.getLineOffset(this.locator.getLineNumber() - 1) + this.locator.getColumnNumber() - 1;
					final String text= this.doc.get();
					final int start= text.lastIndexOf('<', end - 1);
					final Matcher m= DEBUG_ATTR.matcher(text).region(start, end);
					final boolean found= m.find();
					final int from= (found ? m.start() + 1 : start);
					final int to= (found ? m.end() : end);
					final int sl= this.doc.getLineOfOffset(from);
					final int el= this.doc.getLineOfOffset(to);
					this.statements.add(new DebugStatement(this.file, msg, sl, from - this.doc.getLineOffset(sl), el, to - this.doc.getLineOffset(el)));
				}
				catch (final BadLocationException e) {
					OXFAppPlugin.log(e, null);
				}
			}
		}
	}

	private boolean changed;

	XPLVisitor() {
		super();
	}

	protected IFile resToFile(final IResource res) {
		final boolean isXPL= res.getType() == IResource.FILE && "xpl".equalsIgnoreCase(res.getFileExtension());
		return (isXPL ? (IFile) res : null);
	}

	protected IFile resToFile(final IResourceProxy proxy) {
		final boolean isXPL= proxy.getType() == IResource.FILE && proxy.getName().toLowerCase().endsWith(".xpl");
		return (isXPL ? (IFile) proxy.requestResource() : null);
	}

	/**
	 * Reads the file's statements in document order. A file that does not parse keeps those found
	 * before the error.
	 */
	static ArrayList readStatements(final IFile f) {
		Handler handler= null;
		InputStream in= null;
		try {
			in= f.getContents(true);
			final String text= new String(in.readAllBytes(), f.getCharset());
			handler= new Handler(f, new Document(text));
			final SAXParserFactory spf= SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.newSAXParser().parse(new InputSource(new StringReader(text)), handler);
		}
		catch (final SAXException e) {
			// The file is being edited.
		}
		catch (final Exception e) {
			OXFAppPlugin.log(e, null);
		}
		finally {
			OXFAppPlugin.silentClose(in);
		}
		final ArrayList ret= (handler == null ? new ArrayList() : handler.statements);
		return ret;
	}

	/**
	 * Replaces the file's list: the set's comparator finds it by the file of its first statement.
	 */
	private void setStatements(final IFile f, final ArrayList statements) {
		final SortedSet set= DebugStatementContentProvider.getDebugStatements();
		final ArrayList key= new ArrayList();
		key.add(new DebugStatement(f, null, 0, 0, 0, 0));
		set.remove(key);
		if (statements.size() > 0) {
			set.add(statements);
		}
		this.changed= true;
	}

	protected void visitFile(final IFile f) {
		setStatements(f, readStatements(f));
	}

	protected void fileAdded(final IFile f) {
		setStatements(f, readStatements(f));
	}

	protected void fileChanged(final IFile f) {
		setStatements(f, readStatements(f));
	}

	protected void fileRemoved(final IFile f) {
		setStatements(f, new ArrayList());
	}

	/**
	 * Takes a new snapshot and refreshes every viewer in the UI thread.
	 */
	protected void processChanges() {
		if (this.changed) {
			this.changed= false;
			DebugStatementContentProvider.elements= DebugStatementContentProvider.toArray(DebugStatementContentProvider.getDebugStatements());
			final Object [] viewers= DebugStatementContentProvider.viewers.toArray();
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					for (int i= 0; i < viewers.length; i++) {
						final Viewer v= (Viewer) viewers[i];
						final Control c= v.getControl();
						if (c != null && !c.isDisposed()) {
							v.refresh();
						}
					}
				}
			});
		}
	}
}
