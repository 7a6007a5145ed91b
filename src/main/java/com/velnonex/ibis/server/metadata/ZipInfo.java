package com.velnonex.ibis.server.metadata;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.formatter.ISO8601DateTimeFormat;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

/**
 * class ZipInfo manages meta data of a metadata zip package.
 * Special managed properties are: Type, User, Date and Version.
 */
public class ZipInfo {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ZipInfo.class);
	/** property file */
	private Properties properties = new Properties();

	/** create a new zipinfo */
	public ZipInfo() {
		/* empty */
	}

	/** load zipinfo from reader.
	 * @throws IOException on import error
	 */
	public ZipInfo(final Reader reader) throws IOException {
		this();
		this.properties.load(reader);
	}

	/** set date property */
	public void setDate(final Date date) {
		// Stored as ISO 8601 text so getDate can parse it back with the same formatter.
		this.properties.setProperty("Date",new ISO8601DateTimeFormat().format(date));
	}

	/** @return the date property, or null if it is missing or cannot be parsed */
	public Date getDate() {
		try {
			return this.properties.getProperty("Date") == null
			? null : new ISO8601DateTimeFormat().parse(this.properties.getProperty("Date"));
		} catch (final ParseException ex) {
			// An unparseable date is treated the same as a missing one.
			Tracer.debug(ex);
			return null;
		}
	}

	/** set version property */
	public void setVersion(final IBISVersion version) {
		this.properties.setProperty("Version",version.toString());
	}

	/** @return the version property, or null if it is missing */
	public IBISVersion getVersion() {
		return this.properties.getProperty("Version") == null
		? null : IBISVersion.valueOf(this.properties.getProperty("Version"));
	}

	/** set type property */
	public void setType(final String type) {
		// Checked here because Properties, being a Hashtable, rejects null values with a less
		// descriptive NullPointerException.
		if (type == null) {
			throw new IllegalArgumentException("Type must not be null.");
		}
		this.properties.setProperty("Type",type);
	}

	/** @return the type property */
	public String getType() {
		return this.properties.getProperty("Type");
	}

	/** set user property */
	public void setUser(final String user) {
		if (user == null) {
			throw new IllegalArgumentException("User must not be null.");
		}

		this.properties.setProperty("User",user);
	}

	/** @return the user property */
	public String getUser() {
		return this.properties.getProperty("User");
	}

	/** @see java.lang.Object#toString() */
	@Override
	public String toString() {
		final StringWriter writer = new StringWriter();
		try {
			// store always writes a timestamp comment line first, even with a null comment, so two
			// calls can return different text.
			this.properties.store(writer, null);
		} catch (final IOException ex) {
			// A StringWriter does not throw IOException, so this wrap is not expected to fire.
			throw new RuntimeException(ex);
		}
		return writer.toString();
	}
}
