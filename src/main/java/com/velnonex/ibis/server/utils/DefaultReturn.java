package com.velnonex.ibis.server.utils;

/**This Class provides the method returnObject
 * which returns an object with the type specified in the
 * parameter clazz.
 */
public class DefaultReturn {

	/**Returns an object with the type specified in the
	 * parameter clazz
	 * 
	 * @param clazz Determines the type of the object
	 * @return object The returned object, null if the type is not supported
	 * 
	 * @throw NullPointerException If parameter is null
	 */
	public static Object returnObject(Class clazz){
		// Only primitive types are matched by name, so wrapper classes such as Integer.class give
		// null. byte, int, long, float and double give -1, short gives 0, char gives a space, and
		// boolean gives false.
		if (clazz.getName().equals("byte"))
			return new Byte((byte)-1);
		if (clazz.getName().equals("short"))
			return new Short((short)0);
		if (clazz.getName().equals("int"))
			return new Integer(-1);
		if (clazz.getName().equals("long"))
			return new Long(-1);
		if (clazz.getName().equals("float"))
			return new Float(-1);
		if (clazz.getName().equals("double"))
			return new Double(-1);
		if (clazz.getName().equals("char"))
			return new Character(' ');
		if (clazz.getName().equals("boolean"))
			return Boolean.FALSE;
		return null;
	}
}
