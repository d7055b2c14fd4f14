package melvavik.json;

import java.io.IOException;
import java.io.Writer;

/**
 * JSONWriter writes JSON text to a {@link Writer} in a cascade of calls:
 * <code>object</code>, <code>key</code>, <code>value</code>, <code>endObject</code>,
 * <code>array</code> and <code>endArray</code>, each returning this writer. Commas and colons are
 * added by the writer; a call out of sequence, such as a value where a key is due, throws a
 * {@link JSONException}.
 * <p>
 * The <code>mode</code> tells what may come next: 'i' (nothing written yet), 'k' (a key of an
 * object), 'o' (the value of that key), 'a' (a value of an array) and 'd' (the text is complete).
 */
public class JSONWriter {

	/**
	 * How deep objects and arrays may nest.
	 */
	private static final int MAXDEPTH = 200;

	/**
	 * True when a value has been written in the current object or array, so a comma goes first.
	 */
	private boolean comma;

	/**
	 * What may come next: 'i', 'k', 'o', 'a' or 'd'.
	 */
	protected char mode;

	/**
	 * The modes of the enclosing objects ('k') and arrays ('a'), innermost last.
	 */
	private final char[] stack = new char[MAXDEPTH];

	/**
	 * Entries used in stack: 0 before the first object or array, and again once it ends.
	 */
	private int top;

	/**
	 * The writer that receives the text.
	 */
	protected Writer writer;

	public JSONWriter(Writer w) {
		this.mode = 'i';
		this.writer = w;
	}

	private void write(String s) {
		try {
			this.writer.write(s);
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}

	/**
	 * Appends a value, or the start of an object or array, where a value may stand.
	 */
	private JSONWriter append(String s) {
		if (this.mode == 'o' || this.mode == 'a') {
			// Inside an object the comma goes before the key, written by key(); here it goes only
			// between array values.
			if (this.comma && this.mode == 'a')
				write(",");
			write(s);
			// After a key's value the object expects the next key.
			if (this.mode == 'o')
				this.mode = 'k';
			this.comma = true;
			return this;
		}
		throw new JSONException("Value out of sequence.");
	}

	private JSONWriter push(String s, char m) {
		// A full stack throws before anything is written.
		if (this.top == MAXDEPTH)
			throw new JSONException("Nesting too deep.");
		// At the start the text may open with an object or array; append rejects mode 'i'. Once
		// the text is done, mode 'd' sends push to append, which rejects it.
		if (this.mode == 'i')
			write(s);
		else
			append(s);
		// The stack changes only after the text is written, so a rejected push leaves the state as
		// it was.
		this.stack[this.top++] = m;
		this.mode = m;
		this.comma = false;
		return this;
	}

	private JSONWriter pop(char m, String s) {
		// The mode check rejects endObject right after key(): mode is then 'o' while the stack top
		// is still 'k'.
		if (this.top == 0 || this.stack[this.top - 1] != m || this.mode != m)
			throw new JSONException(m == 'a' ? "Misplaced endArray." : "Misplaced endObject.");
		write(s);
		this.top--;
		// Back in the enclosing container, where this one counts as a value, so the next item
		// needs a comma.
		this.mode = this.top == 0 ? 'd' : this.stack[this.top - 1];
		this.comma = true;
		return this;
	}

	/**
	 * Begins an array: first, or where a value may stand.
	 */
	public JSONWriter array() {
		return push("[", 'a');
	}

	/**
	 * Ends the current array.
	 */
	public JSONWriter endArray() {
		return pop('a', "]");
	}

	/**
	 * Begins an object: first, or where a value may stand.
	 */
	public JSONWriter object() {
		return push("{", 'k');
	}

	/**
	 * Ends the current object; a key without its value is out of sequence.
	 */
	public JSONWriter endObject() {
		return pop('k', "}");
	}

	/**
	 * Writes a key of the current object; its value must follow.
	 */
	public JSONWriter key(String s) {
		if (s == null)
			throw new JSONException("Null key.");
		if (this.mode != 'k')
			throw new JSONException("Misplaced key.");
		if (this.comma)
			write(",");
		write(org.json.JSONObject.quote(s));
		write(":");
		this.comma = false;
		this.mode = 'o';
		return this;
	}

	/**
	 * Writes a value: null, a number, a boolean, a {@link JSONString}'s own text, a
	 * {@link JObject}'s JSON text, or anything else as a quoted string.
	 */
	public JSONWriter value(Object o) {
		// JSONString is tested first, so a number type that is also a JSONString prints its own
		// text.
		String text;
		if (o == null)
			text = "null";
		else if (o instanceof JSONString)
			text = ((JSONString) o).toJSONString();
		else if (o instanceof Number)
			try {
				// numberToString rejects NaN and infinities, which JSON cannot hold.
				text = org.json.JSONObject.numberToString((Number) o);
			} catch (org.json.JSONException e) {
				throw new JSONException(e);
			}
		else if (o instanceof Boolean || o instanceof JObject)
			text = o.toString();
		else
			text = org.json.JSONObject.quote(o.toString());
		return append(text);
	}
}
