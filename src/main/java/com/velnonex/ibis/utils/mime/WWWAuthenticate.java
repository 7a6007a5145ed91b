package com.velnonex.ibis.utils.mime;

import java.util.Enumeration;

import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * WWWAuthenticate is an utility class that handles the HTTP header WWW-Authenticate.
 * 
 * Currently Basic and Digest is supported.
 */
public class WWWAuthenticate {

	/**
	 * "Basic"
	 */
	public static final String BASIC = "Basic";
	/**
	 * "Digest"
	 */
	public static final String DIGEST = "Digest";

	private String challenge;
	private String realm;

	private AuthParameterList list;

	/**
	 * Default contructor
	 */
	public WWWAuthenticate() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param challenge
	 *            Challenge
	 * @param realm
	 *            Realm
	 */
	public WWWAuthenticate(String challenge, String realm) {
		super();
		this.challenge = challenge;
		this.realm = realm;
	}

	/**
	 * Constructor
	 * 
	 * @param value
	 *            String
	 * 
	 * @throws ParseException
	 *             Parse exception
	 */
	public WWWAuthenticate(String value) throws ParseException {
		super();
		if (value == null) {
			throw new ParseException("value is null");
		}

		value = value.trim();
		// The check is case-sensitive and is a prefix match on the trimmed value. Digest is tested
		// first.
		if (value.startsWith(DIGEST)) {
			this.challenge = DIGEST;
		} else if (value.startsWith(BASIC)) {
			this.challenge = BASIC;
		} else {
			throw new ParseException("unknown challenge");
		}

		value = value.substring(challenge.length());

		// Commas outside quoted strings are turned into ";" with a leading ";", so ParameterList can
		// parse them. Example: ` realm="x", nonce="y"` becomes `; realm="x"; nonce="y"`.
		list = new AuthParameterList(";" + commasToSemicolons(value));

		if (list.get("realm") == null) {
			throw new ParseException("missing realm");
		}
		realm = list.get("realm");
		// Realm is kept apart from the other parameters so that toString can write it first.
		list.remove("realm");
	}

	/**
	 * @return the challenge
	 */
	public String getChallenge() {
		return challenge;
	}

	/**
	 * @param challenge
	 *            the challenge to set
	 */
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	/**
	 * @return the realm
	 */
	public String getRealm() {
		return realm;
	}

	/**
	 * @param realm
	 *            the realm to set
	 */
	public void setRealm(String realm) {
		this.realm = realm;
	}

	/**
	 * 
	 * @param name
	 *            Param name
	 * @return Parameter
	 */
	public String getParameter(String name) {
		if (list == null) {
			return null;
		}

		return list.get(name);
	}

	/**
	 * Method to get the parameter list
	 * 
	 * @return Parameter list
	 */
	public ParameterList getParameterList() {
		return list;
	}

	/**
	 * Method to set the parameter
	 * 
	 * @param name
	 *            Param name
	 * @param value
	 *            Param value
	 */
	public void setParameter(String name, String value) {
		if (list == null) {
			list = new AuthParameterList();
		}

		list.set(name, value);
	}

	@Override
	public String toString() {
		// The result is null until challenge, realm and at least one parameter are all set. The
		// two other constructors therefore give null until setParameter is called.
		if (challenge == null || realm == null || list == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer(challenge);

		// For Basic only the scheme name is written; the realm and parameters are dropped.
		if (DIGEST.equals(challenge)) {
			sb.append(" ");

			sb.append("realm=\"");
			sb.append(realm);
			sb.append("\", ");

			sb.append(list.toString(0));
		}

		return sb.toString();
	}

	private static String commasToSemicolons(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		boolean quoted = false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (quoted && c == '\\' && i + 1 < value.length()) {
				sb.append(c).append(value.charAt(++i));
				continue;
			}
			if (c == '"') {
				quoted = !quoted;
			}
			sb.append(c == ',' && !quoted ? ';' : c);
		}
		return sb.toString();
	}

	/**
	 * Class that encapsulates the parameter list
	 */
	private class AuthParameterList extends ParameterList {

		/**
		 * Constructor
		 */
		public AuthParameterList() {
			super();
		}

		/**
		 * Constructor
		 * 
		 * @param parameter
		 *            Parameter
		 * @throws ParseException
		 *             Parse exception
		 */
		public AuthParameterList(String parameter) throws ParseException {
			super(parameter);
		}

		/**
		 * 
		 * @param always
		 *            Used Integer
		 * @return String
		 */
		@Override
		public String toString(int always) {
			// The argument is ignored. Pairs are joined with ", " as in the header, not with the
			// "; " form of ParameterList.
			StringBuffer sb = new StringBuffer();

			for (Enumeration e = getNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				String value = quote(WWWAuthenticate.this.list.get(name));

				sb.append(name);
				sb.append("=");
				sb.append(value);

				if (e.hasMoreElements()) {
					sb.append(", ");
				}
			}

			return sb.toString();
		}

		/**
		 * 
		 * @param value
		 *            Input String
		 * @return Output String
		 */
		private String quote(String value) {
			// Values are quoted only when they contain one of these characters.
			return MimeUtility.quote(value, "()<>@,;:\\\"\t []/?=");
		}
	}
}
