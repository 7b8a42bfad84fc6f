// Stand-in for the maker's protocol module, which no registry serves.
// A typed message; its wire format is this stand-in's own: one JSON object a block,
// member "TYPE" the message type, arrays holding nested messages or strings.
package base.module;

import java.util.Vector;

import base.event.IEventToken;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Protocol implements IEventToken {
	private final JsonObject fields;

	private Protocol(JsonObject fields) {
		this.fields = fields;
	}

	/** The codec for a protocol definition line such as "Protocol 1.0"; every version reads the same JSON blocks. */
	public static Protocol getTranscoder(String definition) {
		return new Protocol(new JsonObject());
	}

	public Protocol decode(String text, int offset) {
		return new Protocol(JsonParser.parseString(text.substring(offset)).getAsJsonObject());
	}

	public Protocol newProtocol(String type) {
		Protocol p = new Protocol(new JsonObject());
		p.setString("TYPE", type);
		return p;
	}

	public boolean isType(String type) {
		return type.equals(getString("TYPE"));
	}

	public boolean contains(String name) {
		return fields.has(name);
	}

	public String getString(String name) {
		JsonElement e = fields.get(name);
		return e == null ? null : e.getAsString();
	}

	public Vector getArray(String name) {
		if (!fields.has(name))
			return null;

		Vector res = new Vector();
		for (JsonElement e : fields.getAsJsonArray(name))
			res.add(e.isJsonObject() ? new Protocol(e.getAsJsonObject()) : e.getAsString());
		return res;
	}

	public int getInt(String name) {
		return field(name).getAsInt();
	}

	public short getShort(String name) {
		return field(name).getAsShort();
	}

	public long getLong(String name) {
		return field(name).getAsLong();
	}

	public boolean getBoolean(String name) {
		return field(name).getAsBoolean();
	}

	public void setString(String name, String value) {
		fields.addProperty(name, value);
	}

	public void addToArray(String name, String value) {
		if (!fields.has(name))
			fields.add(name, new JsonArray());

		fields.getAsJsonArray(name).add(value);
	}

	private JsonElement field(String name) {
		JsonElement e = fields.get(name);
		if (e == null)
			throw new IllegalArgumentException("No field " + name + " in " + getString("TYPE"));
		return e;
	}
}
