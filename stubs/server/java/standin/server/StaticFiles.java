/*
 * Stand-in (not the product's server): builds the bytes of the data file's static files (thumbnails,
 * covers, audio, documents) from their descriptions, so the data file holds no binary blobs:
 * "png" {width, height, color, stripe} gives a PNG written by hand (zlib + CRC, no ImageIO),
 * "pdf" {title, lines} a one-page PDF, "tone" {hz, ms} a WAV sine tone, and "text" plain bytes.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StaticFiles {

	private StaticFiles() {
	}

	public static byte[] build(String name, JSONObject spec) throws IOException {
		if (spec.has("png")) {
			JSONObject png = spec.optJSONObject("png");
			return png(png.optInt("width", 16), png.optInt("height", 16), parseColor(png.optString("color", "#808080")),
					parseColor(png.optString("stripe", png.optString("color", "#808080"))));
		}
		if (spec.has("pdf")) {
			JSONObject pdf = spec.optJSONObject("pdf");
			return pdf(pdf.optString("title", name), pdf.optJSONArray("lines"));
		}
		if (spec.has("tone")) {
			JSONObject tone = spec.optJSONObject("tone");
			return wav(tone.optInt("hz", 440), tone.optInt("ms", 1000));
		}
		return spec.optString("text", name).getBytes(StandardCharsets.UTF_8);
	}

	static int parseColor(String color) {
		String c = color.startsWith("#") ? color.substring(1) : color;
		return Integer.parseInt(c, 16) & 0xFFFFFF;
	}

	/**
	 * An RGB PNG filled with color, with a diagonal stripe in the second colour.
	 */
	static byte[] png(int width, int height, int color, int stripe) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < width; x++) {
				int c = (Math.abs(x - y) <= Math.max(1, width / 8)) ? stripe : color;
				raw.write((c >> 16) & 0xFF);
				raw.write((c >> 8) & 0xFF);
				raw.write(c & 0xFF);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			compressed.write(buffer, 0, n);
		}
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, width);
		writeInt(ihdr, height);
		ihdr.write(8); // bit depth
		ihdr.write(2); // colour type: RGB
		ihdr.write(0);
		ihdr.write(0);
		ihdr.write(0);
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", compressed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write((v >>> 24) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write(v & 0xFF);
	}

	/**
	 * A one-page PDF 1.4 showing the title and the lines (null for none) in Helvetica, with a correct xref table.
	 */
	static byte[] pdf(String title, JSONArray lines) {
		StringBuilder content = new StringBuilder("BT /F1 18 Tf 72 720 Td (" + escapePdf(title) + ") Tj ET\n");
		for (int i = 0; lines != null && i < lines.length(); i++) {
			content.append("BT /F1 12 Tf 72 ").append(690 - 16 * i).append(" Td (").append(escapePdf(lines.optString(i))).append(") Tj ET\n");
		}
		String stream = content.toString();
		String[] objects = new String[] {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "endstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String escapePdf(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	/**
	 * 8 kHz, 8-bit mono PCM WAV holding a sine tone.
	 */
	static byte[] wav(int hz, int ms) {
		int rate = 8000;
		int samples = rate * ms / 1000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeAscii(out, "RIFF");
		writeIntLE(out, 36 + samples);
		writeAscii(out, "WAVE");
		writeAscii(out, "fmt ");
		writeIntLE(out, 16);
		writeShortLE(out, 1); // PCM
		writeShortLE(out, 1); // mono
		writeIntLE(out, rate);
		writeIntLE(out, rate); // byte rate
		writeShortLE(out, 1); // block align
		writeShortLE(out, 8); // bits per sample
		writeAscii(out, "data");
		writeIntLE(out, samples);
		for (int i = 0; i < samples; i++) {
			out.write(128 + (int) Math.round(100 * Math.sin(2 * Math.PI * hz * i / rate)));
		}
		return out.toByteArray();
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		out.write(b, 0, b.length);
	}

	private static void writeIntLE(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 24) & 0xFF);
	}

	private static void writeShortLE(ByteArrayOutputStream out, int v) {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
	}
}
