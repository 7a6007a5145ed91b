/*
 * Converts a count expressed in one unit into another, with a factor of 1024 per step. Each
 * constant treats its argument as a count of its own unit. Converting down divides with integer
 * truncation; for example, MEGABYTES.toGBytes(1536) is 1. Converting up multiplies with no
 * overflow check, so very large inputs wrap around.
 */
package com.velnonex.ibis.utils;

/**
 * An unit representation of bytes and conversion between them.
 *
 * Multiple byte units are defined. Each one allows to get its value
 * as a different unit.
 */
public enum ByteUnit {
	BYTES {
		@Override public long toBytes(long bytes) { return bytes; }
		@Override public long toKBytes(long bytes) { return bytes / KB; }
		@Override public long toMBytes(long bytes) { return bytes / KB / KB; }
		@Override public long toGBytes(long bytes) { return bytes / KB / KB / KB; }
		// Ignores unit and prints the raw number; BYTES.humanReadable(3, KILOBYTES) gives "3B".
		@Override public String humanReadable(long bytes, ByteUnit unit) {
			return bytes+"B";
		}
	},
	KILOBYTES {
		@Override public long toBytes(long bytes) { return bytes * KB; }
		@Override public long toKBytes(long bytes) { return bytes; }
		@Override public long toMBytes(long bytes) { return bytes / KB; }
		@Override public long toGBytes(long bytes) { return bytes / KB / KB; }
		// The receiver picks the display unit, and unit says what the number is in:
		// KILOBYTES.humanReadable(2048, BYTES) calls BYTES.toKBytes(2048) and gives "2KiB".
		@Override public String humanReadable(long bytes, ByteUnit unit) {
			return unit.toKBytes(bytes)+"KiB";
		}
	},
	MEGABYTES {
		@Override public long toBytes(long bytes) { return bytes * KB * KB; }
		@Override public long toKBytes(long bytes) { return bytes * KB; }
		@Override public long toMBytes(long bytes) { return bytes; }
		@Override public long toGBytes(long bytes) { return bytes / KB; }
		@Override public String humanReadable(long bytes, ByteUnit unit) {
			return unit.toMBytes(bytes)+"MiB";
		}
	},
	GIGABYTES {
		// Inputs above Long.MAX_VALUE / 2^30 overflow and wrap to wrong values.
		@Override public long toBytes(long bytes) { return bytes * KB * KB * KB; }
		@Override public long toKBytes(long bytes) { return bytes * KB * KB; }
		@Override public long toMBytes(long bytes) { return bytes * KB; }
		@Override public long toGBytes(long bytes) { return bytes; }
		@Override public String humanReadable(long bytes, ByteUnit unit) {
			// Truncates like the other down-conversions: GIGABYTES.humanReadable(1023, MEGABYTES)
			// gives "0GiB".
			return unit.toGBytes(bytes)+"GiB";
		}
	};

	/**
	 * Return the current byte size value as a number of bytes.
	 *
	 * @param bytes the byte size.
	 * @return the byte size as a number of bytes.
	 */
	public abstract long toBytes(long bytes);

	/**
	 * Return the current byte size value as a number of kilobytes.
	 *
	 * @param bytes the byte size.
	 * @return the byte size value as a number of kilobytes.
	 */
	public abstract long toKBytes(long bytes);

	/**
	 * Return the current byte size value as a number of megabytes.
	 *
	 * @param bytes the byte size.
	 * @return the byte size value as a number of megabytes.
	 */
	public abstract long toMBytes(long bytes);

	/**
	 * Return the current byte size value as a number of gigabytes.
	 *
	 * @param bytes the byte size.
	 * @return the byte size value as a number of gigabytes.
	 */
	public abstract long toGBytes(long bytes);

	/**
	 * Return the current byte size value as a human readable representation.
	 *
	 * @param bytes the byte size value.
	 * @param unit the byte unit that wraps bytes.
	 * @return the byte size value.
	 */
	public abstract String humanReadable(long bytes, ByteUnit unit);

	/** Kilobyte size. */
	private static final long KB = 1024;
}
