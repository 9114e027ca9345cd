/*
 * Draws a canvas that plays a list of images as a frame animation, scaling each frame to the
 * canvas size. While animation is on, it moves to the next frame every 150 ms on the display
 * thread.
 */
package vallador.oxfstudio.eclipse.monitor.browser;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class Animation extends Canvas implements Runnable, Listener {
	private final Display display;
	private final List images;
	private boolean animated;
	private int index = 0;
	
	Animation(Composite parent, List imgs) {
		super(parent, SWT.NO_BACKGROUND);
		display = parent.getDisplay();
		
		display.asyncExec(this);
		addListener(SWT.Paint, this);
		
		images = Collections.unmodifiableList(imgs);
	}
	
	boolean isAnimated() {
		return animated;
	}
	
	void setAnimated(boolean b) {
		// Stopping goes back to the first frame; starting schedules the first tick, and after that
		// run schedules itself again.
		if (animated && !b) { 
			index = 0;
			redraw();
		} else if (!animated && b) {
			display.timerExec(150, this);
		}
		animated = b;
	}
	
	public void run() {
		if (animated && !isDisposed()) {
			// Wraps back to the start: with three images, index 2 becomes 0.
			index = (index + 1) % images.size();
			redraw();
			display.timerExec(150, this);
		}
	}
	
	public void handleEvent(Event e) {
		Point pt = getSize();
		// Painting reads the current frame, so the list needs at least one image.
		Image img = (Image)images.get(index);
		Rectangle rect = img.getBounds();
		e.gc.drawImage(img, 0, 0, rect.width, rect.height, 0, 0, pt.x, pt.y);
	}
}
