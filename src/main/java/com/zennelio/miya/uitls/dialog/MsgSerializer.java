package com.zennelio.miya.uitls.dialog;

import com.zennelio.miya.bean.SendMsg;
import com.zennelio.miya.uitls.pojo.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the packets the client sends to the chat server, each a bare JSON object. A chat message
 * carries the keys the server reads: "#" (msg/gmsg), "id" (client id, echoed in the ack), "to",
 * "text", "type" and, for voice, "seconds". Other packets (conn, auth) carry their fields under
 * their names, or the name of their @Property.
 */
public class MsgSerializer {

	public MsgSerializer() {
	}

	public static String serialize(SendMsg msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("#", msg.action);
			json.put("id", msg.id);
			json.put("to", msg.toid);
			json.put("text", msg.text);
			json.put("type", msg.type);
			if (msg.seconds > 0) {
				json.put("seconds", msg.seconds);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public static String toJson(Object packet) {
		if (packet instanceof SendMsg) {
			return serialize((SendMsg) packet);
		}
		JSONObject json = new JSONObject();
		for (Class<?> c = packet.getClass(); c != null && c != Object.class; c = c
				.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers)
						|| Modifier.isTransient(modifiers)
						|| field.isSynthetic()) {
					continue;
				}
				Property property = field.getAnnotation(Property.class);
				String key = property != null ? property.value() : field
						.getName();
				try {
					field.setAccessible(true);
					Object value = field.get(packet);
					if (value != null && !json.has(key)) {
						json.put(key, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return json.toString();
	}
}
