package com.ralnotor.troposphere.cache;

import android.database.Cursor;

import com.ralnotor.troposphere.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

/**
 * Metadata of a cached web resource.
 */
@SuppressWarnings("ALL")
public final class WebCacheMetadata extends AbstractOutputWriter {
// If the data of a cached url must revalidated before being displayed
	private static final int FLAG_STRICT_REVALIDATE = 0x01;
	/**
	 * Bit 0x02 of flags. It is combined with FLAG_STRICT_REVALIDATE in the same int, so the
	 * setters change only their own bit.
	 */
	public static final int FLAG_DATA_IN_FILE = 0x02;

	/**
	 * url has no protobuf field number. writeFields never writes it and parseFrom leaves it null,
	 * so only the Cursor constructor and toJSON carry it.
	 */
	public String url;
	public int statusCode;
	/**
	 * The time in unix time at which this request completed
	 */
	public int date;
	public int flags;
	/**
	 * Headers separated by \n.
	 */
	public String headers;
	/**
	 * Seconds after date during which the data counts as fresh. Zero or a negative value makes
	 * isStale always true.
	 */
	public int freshnessLifetime;

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.accumulate("url", url);
		json.accumulate("status_code", statusCode);
		json.accumulate("date", date);
		json.accumulate("flags", flags);
		json.accumulate("headers", headers);
		json.accumulate("freshness_lifetime", freshnessLifetime);

		return json;
	}

	public WebCacheMetadata() {
	}

	/**
	 * Reads columns by index in the order url, status_code, date, flags, headers,
	 * freshness_lifetime, which matches the metadata table definition. The cursor must already be
	 * positioned on a row.
	 */
	public WebCacheMetadata(Cursor cursor) {
		this.url = cursor.getString(0);
		this.statusCode = cursor.getInt(1);
		this.date = cursor.getInt(2);
		this.flags = cursor.getInt(3);
		this.headers = cursor.getString(4);
		this.freshnessLifetime = cursor.getInt(5);
	}

	public String getHeader(String name) {
		return Utils.getHeader(headers, name);
	}

	/**
	 * These are the wire tags of stored messages. Renumbering makes previously serialized bytes
	 * decode into the wrong fields.
	 */
	private static final int fieldNumberStatusCode = 1;
	private static final int fieldNumberDate = 2;
	private static final int fieldNumberFlags = 3;
	private static final int fieldNumberHeaders = 4;
	private static final int fieldNumberFreshnessLifetime = 5;

	/**
	 * @return A builder object used to create WebCacheMetadata object
	 */
	public static Builder newBuilder() {
		return new Builder();
	}

	private WebCacheMetadata(Builder builder) {
		// All five serialized fields are required, even a zero int or a null headers string once
		// set. url is not required.
		if (!builder.hasStatusCode || !builder.hasDate || !builder.hasFlags || !builder.hasHeaders || !builder.hasFreshnessLifetime) {
			throw new UninitializedMessageException("Not all required fields were included (" + false + " = not included in message), "
					+ " statusCode:" + builder.hasStatusCode + " date:" + builder.hasDate + " flags:" + builder.hasFlags + " headers:" + builder.hasHeaders + " freshnessLifetime:" + builder.hasFreshnessLifetime);
		}

		this.statusCode = builder.statusCode;
		this.date = builder.date;
		this.flags = builder.flags;
		this.headers = builder.headers;
		this.freshnessLifetime = builder.freshnessLifetime;
	}

	public Map<String, String> parseHeaders() {
		Map<String, String> res = new HashMap<String, String>(10);
		if (headers == null) {
			return res;
		}
		BufferedReader reader = new BufferedReader(new StringReader(headers), 1000);
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// The Age header is skipped, as are lines that don't split into exactly name and value.
				if (line.startsWith("Age")) continue;

				String[] keyValPair = line.split(":", 2);
				if (keyValPair.length != 2) {
					continue;
				}
				String name = keyValPair[0].trim();
				String value = keyValPair[1].trim();
				// Keys are case-sensitive and a later line with the same name replaces the earlier
				// one.
				res.put(name, value);
			}
		} catch (IOException ex) {
			// nothing to do. What would be better? Throwing an exception or the code working with
			// not expected result?
		}
		return res;
	}

	@Override
	public String toString() {
		String retValue = "";
		retValue += this.getClass().getSimpleName() + "(";
		retValue += "statusCode = " + this.statusCode + "   ";
		retValue += "date = " + this.date + "   ";
		retValue += "flags = " + this.flags + "   ";
		retValue += "headers = " + this.headers + "   ";
		retValue += "freshnessLifetime = " + this.freshnessLifetime + "   ";
		retValue += ")";
		return retValue;
	}

	/**
	 * Computes and returns the size of the protobuf-array that represents this WebCacheMetadata object.
	 */
	@Override
	public int computeSize() {
		// Must cover exactly the fields writeFields writes, in the same encoding, or the size
		// prefix will not match the bytes.
		return ComputeSizeUtil.computeIntSize(fieldNumberStatusCode, statusCode) +
				ComputeSizeUtil.computeIntSize(fieldNumberDate, date) +
				ComputeSizeUtil.computeIntSize(fieldNumberFlags, flags) +
				ComputeSizeUtil.computeStringSize(fieldNumberHeaders, headers) +
				ComputeSizeUtil.computeIntSize(fieldNumberFreshnessLifetime, freshnessLifetime) +
				computeNestedMessageSize();
	}

	@Override
	public void writeFields(OutputWriter output) throws IOException {
		output.writeInt(fieldNumberStatusCode, statusCode);
		output.writeInt(fieldNumberDate, date);
		output.writeInt(fieldNumberFlags, flags);
		output.writeString(fieldNumberHeaders, headers);
		output.writeInt(fieldNumberFreshnessLifetime, freshnessLifetime);
	}

	/**
	 * Fills the fields of this object with deserialized data.
	 *
	 * @param input The input from which to read serialized data.
	 * @return A WebCacheMetadata object that contains the serialized data.
	 */
	static WebCacheMetadata parseFields(InputReader input) throws IOException {
		int fieldNumber = getNextFieldNumber(input);
		Builder builder = WebCacheMetadata.newBuilder();

		// Reading ends at the first field number that is not positive. Unknown numbers are skipped
		// rather than rejected.
		while (fieldNumber > 0) {
			boolean parsed = populateBuilderWithField(input, builder, fieldNumber);

			if (!parsed) {
				// Skips this field as it is unknown.
				input.getPreviousTagDataTypeAndReadContent();
			}

			fieldNumber = getNextFieldNumber(input);
		}

		// Throws UninitializedMessageException if any of the five required fields was absent from
		// the input.
		return builder.build();
	}

	/**
	 * Method used to collect next field number.
	 *
	 * @param input The input from which to read serialized data.
	 * @return field number.
	 */
	static int getNextFieldNumber(InputReader input) throws IOException {
		return input.getNextFieldNumber();
	}

	/**
	 * Method used to fill builder with field of specific field number.
	 *
	 * @param input       The input from which to read serialized data.
	 * @param builder     Target builder for class populating.
	 * @param fieldNumber field number used for checking which field we would like to populate.
	 */
	static boolean populateBuilderWithField(InputReader input, WebCacheMetadata.Builder builder, int fieldNumber) throws IOException {
		boolean fieldFound = true;

		switch (fieldNumber) {
			case fieldNumberStatusCode:
				builder.setStatusCode(input.readInt(fieldNumber));
				break;
			case fieldNumberDate:
				builder.setDate(input.readInt(fieldNumber));
				break;
			case fieldNumberFlags:
				builder.setFlags(input.readInt(fieldNumber));
				break;
			case fieldNumberHeaders:
				builder.setHeaders(input.readString(fieldNumber));
				break;
			case fieldNumberFreshnessLifetime:
				builder.setFreshnessLifetime(input.readInt(fieldNumber));
				break;


			default:
				fieldFound = false;
				break;
		}

		return fieldFound;
	}

	/**
	 * Static method used for creating an WebCacheMetadata object (as byte-array).
	 *
	 * @param buf Contains the serialized data.
	 * @return A WebCacheMetadata object that contains the serialized data.
	 */
	public static WebCacheMetadata parseFrom(byte[] buf) throws IOException {
		// Uses the class-wide unknownTagHandler, which setUnknownTagHandler can replace for every
		// later parse.
		return WebCacheMetadata.parseFields(new InputReader(buf, unknownTagHandler));
	}

	/**
	 * Static method used for creating an WebCacheMetadata object
	 *
	 * @param input The input from which to read serialized data.
	 * @return A WebCacheMetadata object that contains the serialized data.
	 */
	public static WebCacheMetadata parseFrom(InputStream input) throws IOException {
		return WebCacheMetadata.parseFields(new InputReader(input, unknownTagHandler));
	}

	/**
	 * static method for creating an delimited WebCacheMetadata object
	 *
	 * @param input The input stream from which to deserialize data
	 * @return A WebCacheMetadata object that contains the deserialized data
	 */
	public static WebCacheMetadata parseDelimitedFrom(InputStream input) throws IOException {
		// The length prefix limits parsing to this one message, so a stream can hold several
		// messages back to back.
		int delimitedSize = DelimitedSizeUtil.readDelimitedSize(input);

		return WebCacheMetadata.parseFields(new InputReader(new DelimitedInputStream(input, delimitedSize), unknownTagHandler));
	}

	/**
	 * @return whether the freshness lifetime of the cached data has run out.
	 */
	public boolean isStale() {
		// A lifetime of zero covers no-cache responses and headers with no usable freshness.
		if (freshnessLifetime <= 0) {
			return true;
		}

		long now = System.currentTimeMillis() / 1000;
		// Example: date 1000, lifetime 60. At now 1059 the data is fresh; at now 1060 it is stale.
		// The subtraction is done in long.
		return now - date >= freshnessLifetime;
	}

	/**
	 * Used for computing size of nested messages for this class.
	 */
	private int computeNestedMessageSize() {
		return 0;
	}

	/**
	 * set an unknown tag handler, if a tag is unknown to the library.
	 *
	 * @param handler The handler
	 */
	public static void setUnknownTagHandler(UnknownTagHandler handler) {
		// Static, so it affects every parse in the process, not one instance.
		unknownTagHandler = handler;
	}

	/**
	 * The {@code Builder} class is used for building the {@code Message} object.
	 * All required fields from the protobuf file must be set before calling the {@code build} method.
	 */
	public static class Builder {
		private boolean hasStatusCode = false;
		private boolean hasDate = false;
		private boolean hasFlags = false;
		private boolean hasHeaders = false;
		private boolean hasFreshnessLifetime = false;

		private int statusCode;
		private int date;
		private int flags;
		private String headers;
		private int freshnessLifetime;

		private Builder() {
		}

		/**
		 * @return a WebCacheMetadata object built through a builder object
		 */
		public WebCacheMetadata build() {
			return new WebCacheMetadata(this);
		}

		/**
		 * Sets the unix timestamp
		 */
		public Builder setDate(int date) {
			this.date = date;
			hasDate = true;

			return this;
		}

		public Builder setFlags(int flags) {
			this.flags = flags;
			hasFlags = true;

			return this;
		}

		public Builder setFreshnessLifetime(int freshnessLifetime) {
			this.freshnessLifetime = freshnessLifetime;
			hasFreshnessLifetime = true;

			return this;
		}

		public Builder setHeaders(String headers) {
			this.headers = headers;
			hasHeaders = true;

			return this;
		}

		public Builder setStatusCode(int statusCode) {
			this.statusCode = statusCode;
			hasStatusCode = true;

			return this;
		}
	}

	private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();

	public int getDate() {
		return date;
	}

	public int getFlags() {
		return flags;
	}

	public int getFreshnessLifetime() {
		return freshnessLifetime;
	}

	public String getHeaders() {
		return headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isDataInFile() {
		return (flags & FLAG_DATA_IN_FILE) != 0;
	}

	public boolean isRedirect() {
		// Only these four status codes count as redirects.
		return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307;
	}

	public boolean isStrictRevalidate() {
		return (flags & FLAG_STRICT_REVALIDATE) != 0;
	}

	/**
	 * Only the FLAG_DATA_IN_FILE bit changes. Other flag bits are kept.
	 */
	public void setDataInFile(boolean dataInFile) {
		if (dataInFile) {
			flags |= FLAG_DATA_IN_FILE;
		} else {
			flags &= ~FLAG_DATA_IN_FILE;
		}
	}

	/**
	 * Only the FLAG_STRICT_REVALIDATE bit changes. Other flag bits are kept.
	 */
	public void setStrictRevalidate(boolean strictRevalidate) {
		if (strictRevalidate) {
			flags |= FLAG_STRICT_REVALIDATE;
		} else {
			flags &= ~FLAG_STRICT_REVALIDATE;
		}
	}
}
