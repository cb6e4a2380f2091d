package cfm.viewer;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fans each message out to every viewer in viewerList; a pause on this object silences all of
 * them, whatever their own state.
 */
public class MultiViewer extends TextViewer {
	private ArrayList<TextViewer> viewerList = new ArrayList<TextViewer>();	// list of TextViewer objects
	
	// constructor with no param just adds an empty list
	public MultiViewer() { }
	
	// constructor that takes a single param and traditionally creates the first
	// entry in the viewerList
	public MultiViewer(TextViewer display) {
		if (display == null)
			return;
		// A non-null first viewer replaces the list; a null one leaves the list empty.
		setDisplay(display);
	}


	// essentially, implementation of the TextViewerInterface class
	public void println(String s) {
		if (paused)
			return;
		for (TextViewer v : viewerList)
			v.println(s);
	}

	public void print(String s) {
		if (paused)
			return;
		for (TextViewer v : viewerList)
			v.print(s);
	}
	
	public void println(java.lang.String string,
			java.util.Date date) {
		if (paused)
			return;
		for (TextViewer v : viewerList)
			v.println(string, date);
	}

	public void print(java.lang.String string,
			java.util.Date date) {
		if (paused)
			return;
		for (TextViewer v : viewerList)
			v.print(string, date);
	}

	public void addDisplay(TextViewer display) {
		if (display == null)
			return;
		viewerList.add(display);
	}
	
	/**
	 * Removes only the first matching entry when the same viewer was added twice.
	 */
	public void removeDisplay(TextViewer display) {
		if (display == null)
			return;
		viewerList.remove(display);
	}

	/**
	 * Final because the constructor calls it. The list is cleared first, so it always ends up with
	 * exactly one viewer, and null is replaced by a NullViewer.
	 */
	public final void setDisplay(TextViewer display) {
		viewerList.clear();
		if (display == null)
			viewerList.add(new NullViewer());
		else
			viewerList.add(display);
	}

}
