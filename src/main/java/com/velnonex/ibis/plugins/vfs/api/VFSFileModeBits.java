/*
 * Holds one octal permission digit as a bit mask where readable is 4, writable 2 and executable 1,
 * so read plus write is 6.
 */
package com.velnonex.ibis.plugins.vfs.api;

public class VFSFileModeBits{
	
	public enum FLAG{

		NOTHING(0),
		EXECUTABLE(1),
		WRITABLE(2),
		READABLE(4);

		private int flag;

		private FLAG(int flag){
			this.flag = flag;
		}

		public int getValue(){
			return flag;
		}

		/**
		 * Matches only the single flag values 0, 1, 2 or 4; a combined value such as 6 throws
		 * IllegalArgumentException.
		 */
		static FLAG valueOf(int value){
			for(FLAG flag : FLAG.values()){
				if(flag.getValue() == value){
					return flag;
				}
			}
			throw new IllegalArgumentException("Unknown flag " + value);
		}

	}

	private int flags = FLAG.NOTHING.getValue();

	public VFSFileModeBits(FLAG... defaultFlags) {
		if(defaultFlags != null){
			for(FLAG flag : defaultFlags){
				flags |= flag.getValue(); 
			}
		}
	}

	/**
	 * Takes one octal digit, 0 to 7, and uses it directly as the mask; 5 means readable and
	 * executable.
	 */
	public VFSFileModeBits(int octalNotation){
		if(octalNotation > 7 || octalNotation < 0){
			throw new IllegalArgumentException("Illegal value for permissions " + octalNotation);
		}
		this.flags = octalNotation;
	}

	public boolean isReadable(){
		return (flags & FLAG.READABLE.getValue()) == FLAG.READABLE.getValue();
	}

	public void setReadable(){
		flags |= FLAG.READABLE.getValue();
	}

	public void unsetReadable(){
		flags &= ~FLAG.READABLE.getValue();
	}

	public boolean isWritable(){
		return (flags & FLAG.WRITABLE.getValue()) == FLAG.WRITABLE.getValue();
	}

	public void setWritable(){
		flags |= FLAG.WRITABLE.getValue();
	}

	public void unsetWriteable(){
		flags &= ~FLAG.WRITABLE.getValue();
	}

	@Override
	public String toString() {
		// Prints the mask in decimal, which equals the octal digit because the mask never exceeds
		// 7.
		return String.valueOf(flags);
	}
}
