/*
 * Exports a small project to a war file, both directly through the export operation and through
 * the wizard dialog, then reads the zip back. setUp builds the "warExport" project with
 * WEB-INF/web.xml, index.html and Main.java, plus a temporary target file; tearDown deletes both.
 * The wizard tests open the dialog without blocking and type the file name into its first text
 * field.
 */
package vallador.oxfstudio.eclipse.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WarFileExportTest {
	private IProject project;
	private File war;

	@Before
	public void setUp() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("warExport");
		project.create(null);
		project.open(null);
		IFolder web = project.getFolder("WEB-INF");
		web.create(true, true, null);
		web.getFile("web.xml").create(new ByteArrayInputStream("<web-app/>".getBytes()), true, null);
		project.getFile("index.html").create(new ByteArrayInputStream("<html/>".getBytes()), true, null);
		project.getFile("Main.java").create(new ByteArrayInputStream("class Main {}".getBytes()), true, null);
		war = File.createTempFile("export", ".war");
	}

	@After
	public void tearDown() throws Exception {
		project.delete(true, null);
		war.delete();
	}

	/**
	 * Runs one export with the two options, then collects the entry names in a sorted set. It also
	 * requires every entry to be DEFLATED when compress is set and STORED otherwise.
	 */
	private Set entries(boolean java, boolean compress) throws Exception {
		WarFileExportOperation op = new WarFileExportOperation(project, war.getPath());
		op.setExportJavaFiles(java);
		op.setUseCompression(compress);
		op.run(new NullProgressMonitor());
		Set names = new TreeSet();
		try (ZipFile zf = new ZipFile(war)) {
			for (ZipEntry e : Collections.list(zf.entries())) {
				names.add(e.getName());
				assertEquals(compress ? ZipEntry.DEFLATED : ZipEntry.STORED, e.getMethod());
			}
		}
		return names;
	}

	@Test
	public void exportsProjectFilesUnderRelativeNames() throws Exception {
		Set names = entries(false, true);
		// Entries are named relative to the project and include the .project file that the
		// workspace created.
		assertTrue(names.containsAll(Arrays.asList(".project", "WEB-INF/web.xml", "index.html")));
		// Java sources are left out unless setExportJavaFiles(true) is given; the second export
		// writes the same war file again.
		assertFalse(names.contains("Main.java"));
		assertTrue(entries(true, false).contains("Main.java"));
	}

	@Test
	public void wizardFinishesOnlyWithAFileName() throws Exception {
		WarFileExportWizard wizard = new WarFileExportWizard();
		// a selected file exports its project
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project.getFile("index.html")));
		WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		// Non-blocking, so that open returns and the test can drive the dialog.
		dlg.setBlockOnOpen(false);
		dlg.open();
		try {
			// With no file name given yet, the wizard cannot finish.
			assertFalse(wizard.canFinish());
			// The first Text in the dialog's widget tree is taken to be the destination field.
			Text name = (Text)find(dlg.getShell(), Text.class);
			name.setText(war.getPath());
			assertTrue(wizard.canFinish());
			// performFinish writes the war to the typed path, which is then opened to find
			// web.xml.
			assertTrue(wizard.performFinish());
			try (ZipFile zf = new ZipFile(war)) {
				assertTrue(zf.getEntry("WEB-INF/web.xml") != null);
			}
		} finally {
			dlg.close();
		}
	}

	@Test
	public void wizardWithoutASelectionCannotFinish() throws Exception {
		WarFileExportWizard wizard = new WarFileExportWizard();
		// An empty selection yields no project, so even with a file name the wizard cannot finish.
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dlg = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dlg.setBlockOnOpen(false);
		dlg.open();
		try {
			((Text)find(dlg.getShell(), Text.class)).setText(war.getPath());
			assertFalse(wizard.canFinish());
		} finally {
			dlg.close();
		}
	}

	/**
	 * Depth-first search that tests each child before descending into it, so a match higher in a
	 * branch wins; returns null when none matches.
	 */
	private static Control find(Composite c, Class type) {
		Control[] kids = c.getChildren();
		for (int i = 0; i < kids.length; i++) {
			if (type.isInstance(kids[i]))
				return kids[i];
			if (kids[i] instanceof Composite) {
				Control f = find((Composite)kids[i], type);
				if (f != null)
					return f;
			}
		}
		return null;
	}
}
