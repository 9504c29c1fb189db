package app.call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is number plus type. signature and source are mutable extras outside equals and
 * hashCode, so changing them keeps set membership stable.
 */
public class PhoneEntry {

	public final String number;
	public final String type;
	public String signature;
	public String source;


	public PhoneEntry(String number, String type) {
		this.number = number;
		this.type = type;
	}

	public PhoneEntry(String number, String type, String signature, String source) {
		this.number = number;
		this.type = type;
		this.signature= signature;
		this.source=source;
	}

	public String getNumber() {
		return number;
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("phone", number);
			result.put("type", type);
			// Optional fields are omitted when null, not written as null.
			if (signature != null) 	result.put("signature", signature);
			if (source != null) result.put("source", source);
		} catch (JSONException e) {
			/*ignoring*/
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PhoneEntry that = (PhoneEntry) o;

		if (number != null ? !number.equals(that.number) : that.number != null) return false;
		if (type != null ? !type.equals(that.type) : that.type != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = number != null ? number.hashCode() : 0;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

}
