/*
 * Stand-in layer: the members of the extended Thinlet that RDE was written against and that the
 * served toolkit (net.sourceforge.thinlet 2005-03-28) lacks or keeps private. It works on the
 * toolkit's own node form: each node an Object[] {key, value, next} chain whose first entry is
 * {":class", tag}; children listed under their tag name, linked by ":next", text under ":text".
 */
package thinlet.ext;

import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class Thinlet extends thinlet.Thinlet {

	private boolean initialized = false;

	/** Builds the user interface; called once when the component is added to its frame or applet. */
	public void init() {}

	@Override
	public void addNotify() {
		super.addNotify();
		if (!initialized) {
			initialized = true;
			init();
		}
	}

	// ----- DOM

	/** Parses a class-path resource with the DOM parser. */
	protected Object parseDOM(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) throw new FileNotFoundException(path);
		try {
			return parseDOM(in);
		} finally {
			in.close();
		}
	}

	/** Text of the first <i>tag</i> child of node, or null. */
	protected static String getDOMText(Object node, String tag) {
		return getDOMText(getDOMNode(node, tag, 0));
	}

	/** Sets the content string of a tag. */
	protected static void setDOMText(Object node, String text) {
		put(node, ":text", text);
	}

	/** Creates a tag appended to the parent's <i>name</i> list (parent null: just the tag). */
	protected Object createTag(Object parent, String name) {
		return createTag(parent, name, -1);
	}

	/** Creates a tag inserted at index (-1 = last) of the parent's <i>name</i> list. */
	protected Object createTag(Object parent, String name, int index) {
		Object node = new Object[] { ":class", name.intern(), null };
		if (parent != null) insertTag(parent, name, node, index);
		return node;
	}

	/** Inserts an existing tag at index (-1 = last) of the parent's <i>name</i> list. */
	protected void insertTag(Object parent, String name, Object node, int index) {
		Object item = parent;
		Object key = name.intern();
		Object next = get(parent, key);
		for (int i = 0; i != index && next != null; i++) {
			item = next;
			key = ":next";
			next = get(item, key);
		}
		put(item, key, node);
		put(node, ":next", next);
	}

	/** Appends an entry chain (e.g. the children of a parsed template) to the end of parent's chain. */
	protected void insertTag(Object parent, Object entries) {
		Object[] last = (Object[]) parent;
		while (last[2] != null) last = (Object[]) last[2];
		last[2] = entries;
	}

	/** Unlinks a tag from the parent's <i>name</i> list. */
	protected void removeTag(Object parent, String name, Object node) {
		Object item = parent;
		Object key = name.intern();
		for (Object next = get(parent, key); next != null; next = get(item = next, key = ":next")) {
			if (next == node) {
				put(item, key, get(node, ":next"));
				put(node, ":next", null);
				return;
			}
		}
	}

	private static Object get(Object node, Object key) {
		for (Object[] entry = (Object[]) node; entry != null; entry = (Object[]) entry[2]) {
			if (entry[0] == key) return entry[1];
		}
		return null;
	}

	// sets, appends or (value null) removes the key's entry
	private static void put(Object node, Object key, Object value) {
		Object[] previous = (Object[]) node;
		for (Object[] entry = previous; entry != null; previous = entry, entry = (Object[]) entry[2]) {
			if (entry[0] == key) {
				if (value != null) entry[1] = value;
				else previous[2] = entry[2];
				return;
			}
		}
		if (value != null) previous[2] = new Object[] { key, value, null };
	}

	// ----- Components

	/** Sets the lead item of a list, tree or table and repaints it. */
	protected void setLead(Object component, Object item) {
		put(component, ":lead", item);
		repaint(component);
	}

	/** Sets the selected state of an item. */
	protected void selectItem(Object component, Object item, boolean selected) {
		setBoolean(item, "selected", selected);
		repaint(component);
	}

	/** Rectangle stored under key (e.g. "bounds"), or null. */
	protected Rectangle getRectangle(Object component, String key) {
		return (Rectangle) get(component, key);
	}

	/** Lays out a component already laid out once (one with bounds; a negative width marks it invalid). */
	protected void doLayout(Object component) {
		Rectangle bounds = getRectangle(component, "bounds");
		if (bounds == null) return;
		bounds.width = Math.abs(bounds.width);
		call("doLayout", new Class[] { Object.class }, component);
	}

	/** Scrolls a list, tree or table so that the given area is visible. */
	protected void scrollToVisible(Object component, int x, int y, int width, int height) {
		call("scrollToVisible", new Class[] { Object.class, int.class, int.class, int.class, int.class },
			component, x, y, width, height);
	}

	/** Moves the focus to the component. */
	public boolean setFocus(Object component) {
		return requestFocus(component);
	}

	private void call(String name, Class[] types, Object... args) {
		try {
			Method method = thinlet.Thinlet.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			method.invoke(this, args);
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}
}
