/*
 * Reads a value by tag and writes a value with a context.
 */
package app.auth;

import android.content.Context;

public interface ValueStore {
	public String readValue(String tag);
	public void writeValue(Context context, String value);
}
