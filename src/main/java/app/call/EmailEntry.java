package app.call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hash use both address and type, so one address with two types is two set entries.
 */
public class EmailEntry {

	public String address;
	public String type;

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			// A null value leaves the key out.
			result.put("email", address);
			result.put("type", type);
		} catch (JSONException e) {
			/*ignoring*/
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		EmailEntry that = (EmailEntry) o;

		if (address != null ? !address.equals(that.address) : that.address != null) return false;
		if (type != null ? !type.equals(that.type) : that.type != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = address != null ? address.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

}
