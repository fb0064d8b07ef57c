// Stand-in for the MuPDF viewer's MuPDFCore (native renderer not rebuilt): reads the page count and page sizes from the
// PDF's own page tree, checks the standard-security password, keeps ink annotations in memory and draws each page as a
// plain placeholder (white page, border, page number).
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scans the PDF bytes as Latin-1 text into a table from object number to dictionary text,
 * unpacking Flate object streams into the same table. It then follows the trailer's /Root and
 * /Pages to walk the page tree, taking each leaf's MediaBox, inherited from its ancestors or
 * letter size when there is none. The /Encrypt dictionary and the first string of the last /ID
 * array feed the password checks. Unlike MuPDF's native core, which parses, renders and stores
 * annotations inside the document, this keeps PenItem ink annotations in per-page lists guarded by
 * the object's lock.
 */
public class MuPDFCore {
	private static final Charset	LATIN1		= Charset.forName("ISO-8859-1");
	private static final Pattern	OBJ			= Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
	private static final Pattern	REF			= Pattern.compile("(\\d+)\\s+\\d+\\s+R");
	private static final Pattern	PAGE		= Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern	MEDIA_BOX	= Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");
	private static final Pattern	KIDS		= Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
	private static final PointF		LETTER		= new PointF(612, 792);
	private static final byte[]		PAD			= {
			(byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
			(byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
			(byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
			(byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A };

	private final Map<Integer, String>		objects		= new LinkedHashMap<>();
	private final List<PointF>				pageSizes	= new ArrayList<>();
	private final SparseArray<List<PenItem>>	annotations	= new SparseArray<>();
	private int								pageCount;
	private String							encrypt;
	private byte[]							fileId		= new byte[0];

	public MuPDFCore(Context context, String filename) throws Exception {
		this(context, readFile(filename));
	}

	public MuPDFCore(Context context, byte buffer[]) throws Exception {
		String text = new String(buffer, LATIN1);
		if (!text.startsWith("%PDF")) throw new Exception("Cannot open document");
		Matcher m = OBJ.matcher(text);
		while (m.find()) {
			int end = text.indexOf("endobj", m.end());
			if (end < 0) end = text.length();
			String body = text.substring(m.end(), end);
			int stream = body.indexOf("stream");
			if (stream >= 0) {
				// only an object stream's data is kept (unpacked); other streams are left out
				body = body.substring(0, stream);
				if (has(body, "/Type\\s*/ObjStm")) readObjectStream(text.substring(m.end(), end));
			}
			objects.put(Integer.valueOf(m.group(1)), body);
			m.region(end, text.length());
		}
		encrypt = deref(lastMatch(text, "/Encrypt\\s+(\\d+\\s+\\d+\\s+R)"));
		String id = lastMatch(text, "(/ID\\s*\\[\\s*[<(][^\\]]*)");
		if (id != null) fileId = pdfString(id, "/ID\\s*\\[\\s*");
		String catalog = deref(lastMatch(text, "/Root\\s+(\\d+\\s+\\d+\\s+R)"));
		String pages = catalog == null ? null : deref(lastMatch(catalog, "/Pages\\s+(\\d+\\s+\\d+\\s+R)"));
		if (pages != null) {
			walk(pages, null, new HashSet<String>());
			String count = lastMatch(pages, "/Count\\s+(\\d+)");
			pageCount = count != null ? Integer.parseInt(count) : pageSizes.size();
		}
		else {
			for (String body : objects.values())
				if (PAGE.matcher(body).find()) pageSizes.add(size(box(body)));
			pageCount = pageSizes.size();
		}
	}

	private static byte[] readFile(String filename) throws Exception {
		InputStream in = new FileInputStream(filename);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		}
		finally {
			in.close();
		}
	}

	/** Unpacks an object stream (FlateDecode) so the objects kept inside it can be read too. */
	private void readObjectStream(String body) {
		int start = body.indexOf("stream"), end = body.lastIndexOf("endstream");
		String first = lastMatch(body, "/First\\s+(\\d+)");
		if (start < 0 || end < start || first == null || !body.contains("/FlateDecode")) return;
		start += body.charAt(start + 6) == '\r' ? 8 : 7;
		try {
			Inflater inflater = new Inflater();
			inflater.setInput(body.substring(start, end).getBytes(LATIN1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
				out.write(buf, 0, n);
			}
			inflater.end();
			String data = new String(out.toByteArray(), LATIN1);
			int offset = Integer.parseInt(first);
			String[] header = data.substring(0, Math.min(offset, data.length())).trim().split("\\s+");
			for (int i = 0; i + 1 < header.length; i += 2) {
				int from = offset + Integer.parseInt(header[i + 1]);
				int to = i + 3 < header.length ? offset + Integer.parseInt(header[i + 3]) : data.length();
				objects.put(Integer.valueOf(header[i]), data.substring(from, Math.max(from, to)));
			}
		}
		catch (Exception e) {
			// encrypted or damaged stream: its objects stay unknown
		}
	}

	private void walk(String node, float[] inherited, Set<String> seen) {
		float[] box = box(node);
		if (box == null) box = inherited;
		Matcher kids = KIDS.matcher(node);
		if (!kids.find()) {
			pageSizes.add(size(box));
			return;
		}
		Matcher ref = REF.matcher(kids.group(1));
		while (ref.find()) {
			String kid = objects.get(Integer.valueOf(ref.group(1)));
			if (kid != null && seen.add(ref.group(1))) walk(kid, box, seen);
		}
	}

	private static float[] box(String dict) {
		Matcher m = MEDIA_BOX.matcher(dict);
		if (!m.find()) return null;
		String[] v = m.group(1).trim().split("\\s+");
		if (v.length < 4) return null;
		float[] box = new float[4];
		for (int i = 0; i < 4; i++) box[i] = Float.parseFloat(v[i]);
		return box;
	}

	private static PointF size(float[] box) {
		return box == null ? LETTER : new PointF(Math.abs(box[2] - box[0]), Math.abs(box[3] - box[1]));
	}

	private static boolean has(String text, String regex) {
		return Pattern.compile(regex).matcher(text).find();
	}

	private static String lastMatch(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		String found = null;
		while (m.find()) found = m.group(1);
		return found;
	}

	private String deref(String ref) {
		if (ref == null) return null;
		Matcher m = REF.matcher(ref);
		return m.find() ? objects.get(Integer.valueOf(m.group(1))) : null;
	}

	/** The PDF string (literal or hex) that follows the key pattern in the dictionary. */
	private static byte[] pdfString(String dict, String key) {
		Matcher m = Pattern.compile(key + "([<(])").matcher(dict);
		if (!m.find()) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = m.end();
		if (m.group(1).equals("<")) {
			String hex = dict.substring(i, dict.indexOf('>', i)).replaceAll("\\s", "");
			if (hex.length() % 2 == 1) hex += "0";
			for (int j = 0; j < hex.length(); j += 2) out.write(Integer.parseInt(hex.substring(j, j + 2), 16));
			return out.toByteArray();
		}
		for (int depth = 1; i < dict.length(); i++) {
			char c = dict.charAt(i);
			if (c == '(') depth++;
			else if (c == ')' && --depth == 0) break;
			else if (c == '\\') {
				c = dict.charAt(++i);
				int k = "nrtbf".indexOf(c);
				if (k >= 0) c = "\n\r\t\b\f".charAt(k);
				else if (c >= '0' && c <= '7') {
					int v = 0;
					for (int n = 0; n < 3 && i < dict.length() && dict.charAt(i) >= '0' && dict.charAt(i) <= '7'; n++) v = v * 8 + dict.charAt(i++) - '0';
					i--;
					c = (char) (v & 0xFF);
				}
				else if (c == '\r' || c == '\n') {
					if (c == '\r' && dict.charAt(i + 1) == '\n') i++;
					continue;
				}
			}
			out.write(c);
		}
		return out.toByteArray();
	}

	public int countPages() {
		return pageCount;
	}

	public PointF getPageSize(int page) {
		return page < pageSizes.size() ? pageSizes.get(page) : pageSizes.isEmpty() ? LETTER : pageSizes.get(0);
	}

	/** True when the document is encrypted and the empty password does not open it. */
	public boolean needsPassword() {
		return encrypt != null && !authenticatePassword("");
	}

	/** Checks a user or owner password against the standard security handler (revisions 2 to 6). */
	public boolean authenticatePassword(String password) {
		if (encrypt == null) return true;
		try {
			byte[] o = pdfString(encrypt, "/O\\s*"), u = pdfString(encrypt, "/U\\s*");
			String r = lastMatch(encrypt, "/R\\s+(\\d+)");
			if (o == null || u == null || r == null || !has(encrypt, "/Filter\\s*/Standard")) return false;
			int rev = Integer.parseInt(r);
			if (rev >= 5) {
				byte[] pw = password.getBytes("UTF-8");
				if (pw.length > 127) pw = Arrays.copyOf(pw, 127);
				return Arrays.equals(hash2B(pw, Arrays.copyOfRange(u, 32, 40), new byte[0], rev), Arrays.copyOf(u, 32))
						|| Arrays.equals(hash2B(pw, Arrays.copyOfRange(o, 32, 40), Arrays.copyOf(u, 48), rev), Arrays.copyOf(o, 32));
			}
			byte[] pw = password.getBytes(LATIN1);
			if (checkUser(pw, o, u, rev)) return true;
			// owner password: decrypts /O back into the user password
			int n = keyLength(rev);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] key = md5.digest(padded(pw));
			if (rev >= 3) for (int i = 0; i < 50; i++) key = md5.digest(key);
			key = Arrays.copyOf(key, n);
			byte[] user = o;
			for (int i = rev == 2 ? 0 : 19; i >= 0; i--) user = rc4(xor(key, i), user);
			return checkUser(user, o, u, rev);
		}
		catch (Exception e) {
			return false;
		}
	}

	private int keyLength(int rev) {
		String length = lastMatch(encrypt, "/Length\\s+(\\d+)");
		return rev == 4 ? 16 : rev == 2 || length == null ? 5 : Integer.parseInt(length) / 8;
	}

	private static byte[] padded(byte[] pw) {
		byte[] out = Arrays.copyOf(pw, 32);
		if (pw.length < 32) System.arraycopy(PAD, 0, out, pw.length, 32 - pw.length);
		return out;
	}

	private boolean checkUser(byte[] pw, byte[] o, byte[] u, int rev) throws Exception {
		int n = keyLength(rev);
		int p = Integer.parseInt(lastMatch(encrypt, "/P\\s+(-?\\d+)"));
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(padded(pw));
		md5.update(o, 0, 32);
		md5.update(new byte[] { (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24) });
		md5.update(fileId);
		if (rev >= 4 && has(encrypt, "/EncryptMetadata\\s+false")) md5.update(new byte[] { -1, -1, -1, -1 });
		byte[] key = Arrays.copyOf(md5.digest(), n);
		if (rev >= 3) for (int i = 0; i < 50; i++) key = Arrays.copyOf(md5.digest(key), n);
		if (rev == 2) return Arrays.equals(rc4(key, PAD), Arrays.copyOf(u, 32));
		md5.update(PAD);
		byte[] x = md5.digest(fileId);
		for (int i = 0; i < 20; i++) x = rc4(xor(key, i), x);
		return Arrays.equals(x, Arrays.copyOf(u, 16));
	}

	private static byte[] xor(byte[] key, int v) {
		byte[] out = key.clone();
		for (int i = 0; i < out.length; i++) out[i] ^= v;
		return out;
	}

	private static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) s[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int k = 0, i = 0, j = 0; k < data.length; k++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return out;
	}

	/** Password hash of revision 5 (one SHA-256) and 6 (the iterated hash). */
	private static byte[] hash2B(byte[] pw, byte[] salt, byte[] udata, int rev) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(pw);
		sha.update(salt);
		byte[] k = sha.digest(udata);
		if (rev == 5) return k;
		for (int round = 0;; round++) {
			ByteArrayOutputStream k1 = new ByteArrayOutputStream();
			for (int i = 0; i < 64; i++) {
				k1.write(pw);
				k1.write(k);
				k1.write(udata);
			}
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
			byte[] e = aes.doFinal(k1.toByteArray());
			int sum = 0;
			for (int i = 0; i < 16; i++) sum += e[i] & 0xFF;
			k = MessageDigest.getInstance(new String[] { "SHA-256", "SHA-384", "SHA-512" }[sum % 3]).digest(e);
			if (round >= 63 && (e[e.length - 1] & 0xFF) <= round - 31) return Arrays.copyOf(k, 32);
		}
	}

	/** Draws the page as a placeholder of the given size. */
	public Bitmap drawPage(int page, int width, int height) {
		// MuPDF's drawPage renders the page content together with its annotations, while the
		// bitmap here never shows the ink annotations added through addInkAnnotation.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawRect(1, 1, width - 1, height - 1, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(width, height) / 8f);
		canvas.drawText(String.valueOf(page + 1), width / 2f, height / 2f, paint);
		return bitmap;
	}

	/**
	 * MuPDF writes an ink annotation into the page of the document; here it lives only in this
	 * object's memory and is gone after onDestroy or with a new MuPDFCore.
	 */
	public synchronized void addInkAnnotation(int page, PenItem item) {
		List<PenItem> list = annotations.get(page);
		if (list == null) annotations.put(page, list = new ArrayList<>());
		list.add(item);
	}

	/** A copy of the page's ink annotations, in the order deleteAnnotation indexes them. */
	public synchronized List<PenItem> getAnnotations(int page) {
		List<PenItem> list = annotations.get(page);
		return list == null ? new ArrayList<PenItem>() : new ArrayList<>(list);
	}

	public synchronized void deleteAnnotation(int page, int index) {
		List<PenItem> list = annotations.get(page);
		if (list != null && index >= 0 && index < list.size()) list.remove(index);
	}

	/**
	 * MuPDF's onDestroy frees the native document. Here it only clears the two tables, after which
	 * getAnnotations gives empty lists while countPages and getPageSize keep their values.
	 */
	public synchronized void onDestroy() {
		annotations.clear();
		objects.clear();
	}
}
