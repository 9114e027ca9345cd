/*
 * run first walks the resource tree into a list, then opens the archive and writes one entry per
 * file, so progress is counted in files. Both options are read while run executes, so they must be
 * set beforehand. Workspace and file errors come out wrapped in InvocationTargetException, and
 * cancelling between files ends with InterruptedException; in both cases the stream is closed.
 */
package vallador.oxfstudio.eclipse.ui;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Writes the files of a resource into a WAR (zip) archive under names relative to the resource,
 * leaving out Java source files unless asked to.
 */
public class WarFileExportOperation implements IRunnableWithProgress {
	private final IResource resource;
	private final String warPath;
	private boolean exportJavaFiles;
	private boolean useCompression = true;

	public WarFileExportOperation(IResource res, String warPath) {
		resource = res;
		this.warPath = warPath;
	}

	public void setExportJavaFiles(boolean b) {
		exportJavaFiles = b;
	}

	public void setUseCompression(boolean b) {
		useCompression = b;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		ArrayList files = new ArrayList();
		ZipOutputStream out = null;
		try {
			collect(resource, files);
			monitor.beginTask(warPath, files.size());
			out = new ZipOutputStream(new FileOutputStream(warPath));
			// STORED entries need their size and CRC before putNextEntry; write supplies them when
			// compression is off.
			out.setMethod(useCompression ? ZipOutputStream.DEFLATED : ZipOutputStream.STORED);
			for (int i = 0; i < files.size(); i++) {
				if (monitor.isCanceled())
					throw new InterruptedException();
				IFile f = (IFile)files.get(i);
				// Example: for resource /app/web and file /app/web/WEB-INF/web.xml, the entry name
				// is WEB-INF/web.xml.
				String name = f.getFullPath().makeRelativeTo(resource.getFullPath()).toString();
				monitor.subTask(name);
				write(out, name, f);
				monitor.worked(1);
			}
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		} finally {
			// out is still null if the archive file could not be opened.
			OXFAppPlugin.silentClose(out);
			monitor.done();
		}
	}

	private void collect(IResource res, ArrayList files) throws CoreException {
		if (res.getType() == IResource.FILE) {
			// The extension test is case-sensitive, so Foo.JAVA and files with no extension are
			// always exported.
			if (exportJavaFiles || !"java".equals(res.getFileExtension()))
				files.add(res);
		} else {
			// Any resource that is not a file is treated as a container, and its members are
			// collected depth-first.
			IResource[] mbrs = ((IContainer)res).members();
			for (int i = 0; i < mbrs.length; i++)
				collect(mbrs[i], files);
		}
	}

	private void write(ZipOutputStream out, String name, IFile f) throws IOException, CoreException {
		byte[] data = read(f);
		ZipEntry e = new ZipEntry(name);
		if (!useCompression) {
			CRC32 crc = new CRC32();
			crc.update(data);
			e.setSize(data.length);
			e.setCrc(crc.getValue());
		}
		out.putNextEntry(e);
		out.write(data);
		out.closeEntry();
	}

	private static byte[] read(IFile f) throws IOException, CoreException {
		InputStream in = f.getContents(true);
		try {
			// The whole file is read into memory, since a stored entry needs the CRC of all its
			// bytes before any of them are written.
			return in.readAllBytes();
		} finally {
			OXFAppPlugin.silentClose(in);
		}
	}

}
