package vallador.oxfstudio.eclipse.xml.util;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.ISynchronizable;

/**
 * A document whose reads and writes synchronize on its lock object (the document itself unless
 * one is set), so threads off the UI thread can read it while it is edited.
 */
public class PartiallySynchronizedDocument extends Document implements ISynchronizable {
	private Object lockObject;

	public synchronized void setLockObject(Object lckObj) {
		lockObject = lckObj;
	}

	public synchronized Object getLockObject() {
		return lockObject == null ? this : lockObject;
	}

	public void startSequentialRewrite(boolean nrmlz) {
		synchronized (getLockObject()) {
			super.startSequentialRewrite(nrmlz);
		}
	}

	public void stopSequentialRewrite() {
		synchronized (getLockObject()) {
			super.stopSequentialRewrite();
		}
	}

	public String get() {
		synchronized (getLockObject()) {
			return super.get();
		}
	}

	public String get(int offst, int len) throws BadLocationException {
		synchronized (getLockObject()) {
			return super.get(offst, len);
		}
	}

	public char getChar(int offst) throws BadLocationException {
		synchronized (getLockObject()) {
			return super.getChar(offst);
		}
	}

	public long getModificationStamp() {
		synchronized (getLockObject()) {
			return super.getModificationStamp();
		}
	}

	public void replace(int offst, int len, String txt) throws BadLocationException {
		synchronized (getLockObject()) {
			super.replace(offst, len, txt);
		}
	}

	public void set(String txt) {
		synchronized (getLockObject()) {
			super.set(txt);
		}
	}
}
