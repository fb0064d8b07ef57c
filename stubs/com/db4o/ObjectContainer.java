// Stand-in for db4o's ObjectContainer (com.db4o): objects kept in memory by identity and written to the file as JSON (Gson, class name per object) on commit; with a password the file is AES-encrypted with a key from SHA-256 of it.
package com.db4o;

import android.util.Base64;

import com.db4o.ext.Db4oException;
import com.db4o.query.Predicate;
import com.db4o.query.QueryComparator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ObjectContainer {
	private static final String KEY_CLASS = "class";
	private static final String KEY_OBJECT = "object";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	/** byte[] fields as Base64 text rather than number arrays. */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
		@Override
		public void write(JsonWriter out, byte[] value) throws IOException {
			if (value == null) out.nullValue();
			else out.value(Base64.encodeToString(value, Base64.NO_WRAP));
		}

		@Override
		public byte[] read(JsonReader in) throws IOException {
			if (in.peek() == JsonToken.NULL) {
				in.nextNull();
				return null;
			}
			return Base64.decode(in.nextString(), Base64.NO_WRAP);
		}
	}).create();

	/** A stored object with its state as of its last store(). */
	private static class Slot {
		final Object object;
		JsonElement state;

		Slot(Object object, JsonElement state) {
			this.object = object;
			this.state = state;
		}
	}

	private final File file;
	private final SecretKeySpec key;
	private final List<Slot> slots = new ArrayList<Slot>();

	ObjectContainer(String path, String password) throws Db4oException {
		file = new File(path);
		try {
			key = password == null ? null : new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")), "AES");
			if (!file.exists()) {
				return;
			}
			InputStream in = new FileInputStream(file);
			try {
				if (key != null) {
					byte[] iv = new byte[16];
					new DataInputStream(in).readFully(iv);
					Cipher cipher = Cipher.getInstance(CIPHER);
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
					in = new CipherInputStream(in, cipher);
				}
				Reader reader = new InputStreamReader(in, "UTF-8");
				// The file is this stub's own JSON array, not db4o's file format, so a file
				// written by db4o fails here with a Db4oException, and db4o cannot read a file
				// written here.
				for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
					JsonObject entry = element.getAsJsonObject();
					Class<?> clazz = Class.forName(entry.get(KEY_CLASS).getAsString());
					slots.add(new Slot(GSON.fromJson(entry.get(KEY_OBJECT), clazz), entry.get(KEY_OBJECT)));
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new Db4oException(e);
		}
	}

	/** Adds a new object, or takes the current state of one already stored. */
	public synchronized void store(Object object) {
		// Gson writes every object this one references inline in its state, so, unlike db4o, which
		// stores member objects as objects of their own and keeps their identity, an object shared
		// by two stored objects comes back as two separate copies after reopening, is not found by
		// queries unless it was stored itself, and a reference cycle makes Gson overflow the
		// stack.
		JsonElement state = GSON.toJsonTree(object);
		Slot slot = find(object);
		if (slot == null) {
			slots.add(new Slot(object, state));
		} else {
			slot.state = state;
		}
	}

	public synchronized void delete(Object object) {
		slots.remove(find(object));
	}

	/** Writes every stored object to the file, through a temporary file. */
	public synchronized void commit() {
		JsonArray all = new JsonArray();
		for (Slot slot : slots) {
			JsonObject entry = new JsonObject();
			entry.addProperty(KEY_CLASS, slot.object.getClass().getName());
			entry.add(KEY_OBJECT, slot.state);
			all.add(entry);
		}
		File temp = new File(file.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(temp);
			try {
				if (key != null) {
					byte[] iv = new byte[16];
					new SecureRandom().nextBytes(iv);
					out.write(iv);
					Cipher cipher = Cipher.getInstance(CIPHER);
					cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
					out = new CipherOutputStream(out, cipher);
				}
				Writer writer = new OutputStreamWriter(out, "UTF-8");
				GSON.toJson(all, writer);
				writer.flush();
			} finally {
				out.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("cannot replace " + file);
			}
		} catch (Exception e) {
			throw new Db4oException(e);
		}
	}

	/** Commits, as closing a db4o file does. */
	public void close() {
		commit();
	}

	/**
	 * A Class gives all its stored instances; any other object is a template matching the stored
	 * objects of its class whose fields equal the template's non-default (non-null, non-zero,
	 * non-false) fields.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> ObjectSet<T> queryByExample(Object template) {
		List<T> result = new ArrayList<T>();
		Class<?> clazz = template instanceof Class ? (Class<?>) template : template.getClass();
		for (Slot slot : slots) {
			if (clazz.isInstance(slot.object) && (template instanceof Class || matches(template, slot.object))) {
				result.add((T) slot.object);
			}
		}
		return new ObjectSet<T>(result);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> ObjectSet<T> query(Predicate<T> predicate) {
		Class<?> extent = extentOf(predicate);
		List<T> result = new ArrayList<T>();
		for (Slot slot : slots) {
			if (extent.isInstance(slot.object) && predicate.match((T) slot.object)) {
				result.add((T) slot.object);
			}
		}
		return new ObjectSet<T>(result);
	}

	public <T> ObjectSet<T> query(Predicate<T> predicate, final QueryComparator<T> comparator) {
		ObjectSet<T> result = query(predicate);
		Collections.sort(result, new Comparator<T>() {
			@Override
			public int compare(T first, T second) {
				return comparator.compare(first, second);
			}
		});
		return result;
	}

	private Slot find(Object object) {
		for (Slot slot : slots) {
			if (slot.object == object) {
				return slot;
			}
		}
		return null;
	}

	/** The parameter type of the predicate's own match(..) method. */
	private static Class<?> extentOf(Predicate<?> predicate) {
		for (Method method : predicate.getClass().getMethods()) {
			if (method.getName().equals("match") && !method.isBridge() && method.getParameterTypes().length == 1) {
				return method.getParameterTypes()[0];
			}
		}
		return Object.class;
	}

	private static boolean matches(Object template, Object candidate) {
		try {
			for (Class<?> c = template.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
					field.setAccessible(true);
					Object value = field.get(template);
					boolean isDefault = value == null || Boolean.FALSE.equals(value)
							|| (value instanceof Number && ((Number) value).doubleValue() == 0)
							|| (value instanceof Character && (Character) value == 0);
					// Unlike db4o, which takes a member object of the template as a template in
					// its turn, a non-default field here must equal the candidate's field by
					// equals(), which for a class without its own equals means the very same
					// instance.
					if (!isDefault && !value.equals(field.get(candidate))) {
						return false;
					}
				}
			}
			return true;
		} catch (IllegalAccessException e) {
			throw new Db4oException(e);
		}
	}
}
