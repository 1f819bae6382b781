/*
 * Writes a multipart/form-data body to a stream handed in with setOutputStream, which must be set
 * before any part is added. Each part is written at once as a boundary line, its headers, a blank
 * line, the body bytes and a CRLF. finish writes the closing delimiter and flushes the stream
 * without closing it. getBoundary gives the string the request's Content-Type header has to name.
 */
package com.ralnotor.troposphere.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes a multipart/form-data body: set the stream, add the parts, finish. */
public class MultipartUtility {
	/**
	 * The current time in milliseconds makes the boundary differ between instances. Each instance
	 * keeps one boundary for its whole body.
	 */
	private final String boundary = "----TroposphereBoundary" + System.currentTimeMillis();
	private OutputStream out;

	public String getBoundary() {
		return boundary;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public void addFormField(String name, String value, String contentType) throws IOException {
		addFormField(name, value, contentType, null);
	}

	/** A text part; with a fileName it is sent as an attached file. */
	public void addFormField(String name, String value, String contentType, String fileName) throws IOException {
		// The text is sent as UTF-8 bytes whatever charset contentType names.
		addPart(name, contentType, fileName, value.getBytes(StandardCharsets.UTF_8));
	}

	public void addFilePart(String name, File file, String contentType, String fileName) throws IOException {
		// The whole file is read into memory before it is written.
		addPart(name, contentType, fileName, Files.readAllBytes(file.toPath()));
	}

	private void addPart(String name, String contentType, String fileName, byte[] body) throws IOException {
		// A null fileName leaves out the filename parameter, so the part is treated as a plain
		// field.
		write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"")
				+ "\r\nContent-Type: " + contentType + "\r\n\r\n");
		out.write(body);
		write("\r\n");
	}

	/** Ends the body and flushes it. */
	public void finish() throws IOException {
		// The closing delimiter is the boundary followed by "--". Parts added after it fall
		// outside the body.
		write("--" + boundary + "--\r\n");
		out.flush();
	}

	private void write(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}
}
