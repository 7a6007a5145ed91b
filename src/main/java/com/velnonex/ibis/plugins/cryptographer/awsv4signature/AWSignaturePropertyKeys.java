/*
 * Names under which the wizard panel stores each setting and the signature handler reads it back;
 * lookups use the exact string, so a renamed key no longer finds saved values.
 */
package com.velnonex.ibis.plugins.cryptographer.awsv4signature;

/**
 * Property keys of the AWS signature version 4 cryptographer.
 */
class AWSignaturePropertyKeys {

	static final String AWS_V4_SIG_KEY = "AWSv4Sig.Key";

	static final String AWS_V4_SIG_DATE = "AWSv4Sig.Date";

	static final String AWS_V4_SIG_REGION = "AWSv4Sig.Region";

	static final String AWS_V4_SIG_SERVICE = "AWSv4Sig.Service";

	static final String AWS_V4_SIG_ENCODING_TYPE = "AWSv4Sig.EncodingType";

	static final String AWS_V4_PRIVATE_KEY = "AWSv4.PrivateKey";

	private AWSignaturePropertyKeys() {

	}
}
