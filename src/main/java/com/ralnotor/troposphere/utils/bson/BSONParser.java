package com.ralnotor.troposphere.utils.bson;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.bson.RawBsonDocument;

/**
 * Reads a stream of BSON documents, one cache record each: {url, value (binary), headers (string; null or absent:
 * delete the entry), statusCode (int)}.
 */
public class BSONParser {
	private final DataInputStream in;

	public static class BSON {
		public String url;
		public byte[] value;
		public String headers;
		public int statusCode;
	}

	public BSONParser(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/** The next record, or null at the end of the stream. */
	public BSON getBSON() throws IOException {
		int first = in.read();
		if (first < 0) return null;
		byte[] doc = {(byte) first, 0, 0, 0};
		in.readFully(doc, 1, 3);
		doc = Arrays.copyOf(doc, ByteBuffer.wrap(doc).order(ByteOrder.LITTLE_ENDIAN).getInt()); // the length includes itself
		in.readFully(doc, 4, doc.length - 4);
		RawBsonDocument document = new RawBsonDocument(doc);
		BSON bson = new BSON();
		bson.url = document.getString("url").getValue();
		bson.value = document.isBinary("value") ? document.getBinary("value").getData() : null;
		bson.headers = document.isString("headers") ? document.getString("headers").getValue() : null;
		bson.statusCode = document.isNumber("statusCode") ? document.getNumber("statusCode").intValue() : 0;
		return bson;
	}
}
