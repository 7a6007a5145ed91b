/*
 * Signing reads the input line by line with a one-byte look-ahead, so each line keeps its own line
 * ending. The armored output gets every line exactly as read. The signature generator gets each
 * line without trailing white space and line ends, with CR LF inserted between lines. Verification
 * walks the clear-text part the same way to rebuild the signed text. If asked, it then feeds that
 * text through the same canonical form into the signature that follows it.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * PGP clear-signed text (RFC 4880, 7.): the text stays readable, followed by an armored signature
 * over its canonical form (lines joined by CR LF, trailing white space of each line ignored).
 */
public final class PGPClearSignedProcessor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(PGPClearSignedProcessor.class);

	private PGPClearSignedProcessor() {
	}

	/**
	 * Writes the input as clear-signed text, signed with the first signing key of the secret key
	 * ring.
	 */
	public static void sign(InputStream in, OutputStream out, byte[] secretKeyRing, char[] password, int hashAlgorithm)
			throws IOException, PGPException {
		Security.addProvider(new BouncyCastleProvider());
		PGPSecretKey secretKey = PGPProcessor.readSecretKey(secretKeyRing);
		PGPPrivateKey privateKey = secretKey.extractPrivateKey(
				new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(password));
		// The algorithm of the public key and the requested hash algorithm choose the signer. The
		// same hashAlgorithm is named in the clear-text header below, so the two agree.
		PGPSignatureGenerator sGen = new PGPSignatureGenerator(
				new JcaPGPContentSignerBuilder(secretKey.getPublicKey().getAlgorithm(), hashAlgorithm).setProvider("BC"));
		// CANONICAL_TEXT_DOCUMENT declares a signature over canonical text, which is why the line
		// handling below drops trailing white space and joins lines with CR LF.
		sGen.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, privateKey);
		Iterator<String> userIds = secretKey.getPublicKey().getUserIDs();
		// A key without user IDs is signed without a signer user ID subpacket; otherwise only the
		// first user ID is named, in a hashed subpacket.
		if (userIds.hasNext()) {
			PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
			spGen.addSignerUserID(false, userIds.next());
			sGen.setHashedSubpackets(spGen.generate());
		}

		ArmoredOutputStream aOut = new ArmoredOutputStream(out);
		aOut.beginClearText(hashAlgorithm);
		ByteArrayOutputStream lineOut = new ByteArrayOutputStream();
		int lookAhead = readInputLine(lineOut, in);
		// The first line is handled before the loop so that CR LF is fed to the generator only
		// between lines, never before the first line or after the last.
		processLine(aOut, sGen, lineOut.toByteArray());
		while (lookAhead != -1) {
			lookAhead = readInputLine(lineOut, lookAhead, in);
			sGen.update((byte) '\r');
			sGen.update((byte) '\n');
			processLine(aOut, sGen, lineOut.toByteArray());
		}
		// Examples: "a\nb" ends on the line "b" and gets CR LF before the armor; "a\n" already
		// ends with a line end and gets none; empty input gets CR LF. These bytes go only to the
		// output, not into the signature.
		if (lineOut.size() == 0 || !isLineEnd(lineOut.toByteArray()[lineOut.size() - 1])) {
			// the signature armor starts on a line of its own
			aOut.write('\r');
			aOut.write('\n');
		}
		aOut.endClearText();
		BCPGOutputStream bOut = new BCPGOutputStream(aOut);
		sGen.generate().encode(bOut);
		aOut.close();
	}

	/**
	 * Returns the signed text of clear-signed input (dash escaping removed, trailing white space of
	 * the lines dropped) and, if asked, checks its signature with the public key ring.
	 */
	public static byte[] verify(InputStream in, byte[] publicKeyRing, boolean verifySign)
			throws VelnonexException, IOException, PGPException {
		Security.addProvider(new BouncyCastleProvider());
		ArmoredInputStream aIn = new ArmoredInputStream(in);
		if (!aIn.isClearText()) {
			throw new VelnonexException("PGPVerifyClearSignInvalidInputFailedMessage");
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ByteArrayOutputStream lineOut = new ByteArrayOutputStream();
		int lookAhead = readInputLine(lineOut, aIn);
		writeLine(text, lineOut.toByteArray());
		// isClearText turns false once the armored stream reaches the signature armor, which ends
		// the text part even though more input follows.
		while (lookAhead != -1 && aIn.isClearText()) {
			lookAhead = readInputLine(lineOut, lookAhead, aIn);
			writeLine(text, lineOut.toByteArray());
		}
		byte[] signedText = text.toByteArray();
		if (verifySign) {
			// The object read right after the text part is taken to be the signature list.
			PGPSignatureList signatures = (PGPSignatureList) new JcaPGPObjectFactory(aIn).nextObject();
			if (signatures == null || signatures.isEmpty()) {
				throw new VelnonexException("PGPVerifyClearSignInvalidInputFailedMessage");
			}
			// Only the first signature of the list is checked, using the key whose ID it names; a
			// key ring without that key fails the same way as a bad signature.
			PGPSignature signature = signatures.get(0);
			PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(new ByteArrayInputStream(publicKeyRing)), new JcaKeyFingerprintCalculator());
			PGPPublicKey key = rings.getPublicKey(signature.getKeyID());
			if (key == null) {
				throw new VelnonexException("PGPSignatureVerificationFailedMessage");
			}
			signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);
			// The rebuilt text is read back line by line and brought to the same canonical form as
			// in sign, so stripped white space and the style of line ending do not change the
			// result.
			InputStream sigIn = new ByteArrayInputStream(signedText);
			lookAhead = readInputLine(lineOut, sigIn);
			updateSignature(signature, lineOut.toByteArray());
			while (lookAhead != -1) {
				lookAhead = readInputLine(lineOut, lookAhead, sigIn);
				signature.update((byte) '\r');
				signature.update((byte) '\n');
				updateSignature(signature, lineOut.toByteArray());
			}
			if (!signature.verify()) {
				Tracer.error("PGP signature verification failed.");
				throw new VelnonexException("PGPSignatureVerificationFailedMessage");
			}
			Tracer.info("PGP signature verification is successfull.");
		}
		return signedText;
	}

	/** The line without its trailing white space, then its line end as read. */
	private static void writeLine(ByteArrayOutputStream text, byte[] line) {
		int contentLength = getLengthWithoutWhiteSpace(line);
		int endStart = line.length;
		while (endStart > 0 && isLineEnd(line[endStart - 1])) {
			endStart--;
		}
		text.write(line, 0, contentLength);
		text.write(line, endStart, line.length - endStart);
	}

	/**
	 * The output gets the line unchanged with its line end, and the generator gets only its
	 * content without trailing white space; an all-blank line adds nothing to the signature.
	 */
	private static void processLine(OutputStream aOut, PGPSignatureGenerator sGen, byte[] line) throws IOException {
		int length = getLengthWithoutWhiteSpace(line);
		if (length > 0) {
			sGen.update(line, 0, length);
		}
		aOut.write(line, 0, line.length);
	}

	private static void updateSignature(PGPSignature signature, byte[] line) {
		int length = getLengthWithoutWhiteSpace(line);
		if (length > 0) {
			signature.update(line, 0, length);
		}
	}

	private static int readInputLine(ByteArrayOutputStream bOut, InputStream in) throws IOException {
		bOut.reset();
		int ch;
		while ((ch = in.read()) >= 0) {
			bOut.write(ch);
			if (isLineEnd(ch)) {
				return readPassedEOL(bOut, ch, in);
			}
		}
		return -1;
	}

	private static int readInputLine(ByteArrayOutputStream bOut, int lookAhead, InputStream in) throws IOException {
		bOut.reset();
		int ch = lookAhead;
		do {
			bOut.write(ch);
			if (isLineEnd(ch)) {
				return readPassedEOL(bOut, ch, in);
			}
		} while ((ch = in.read()) >= 0);
		return -1;
	}

	/**
	 * A LF right after a CR belongs to the same line end, so CR LF counts as one; otherwise the
	 * byte read is returned as the look-ahead for the next line. Example: "a\r\nb" gives the line
	 * "a\r\n" with look-ahead 'b', while "a\n\rb" gives "a\n" and then the line "\r".
	 */
	private static int readPassedEOL(ByteArrayOutputStream bOut, int lastCh, InputStream in) throws IOException {
		int lookAhead = in.read();
		if (lastCh == '\r' && lookAhead == '\n') {
			bOut.write(lookAhead);
			lookAhead = in.read();
		}
		return lookAhead;
	}

	private static int getLengthWithoutWhiteSpace(byte[] line) {
		int end = line.length - 1;
		while (end >= 0 && isWhiteSpace(line[end])) {
			end--;
		}
		return end + 1;
	}

	private static boolean isWhiteSpace(int b) {
		return isLineEnd(b) || b == '\t' || b == ' ';
	}

	private static boolean isLineEnd(int b) {
		return b == '\r' || b == '\n';
	}
}
