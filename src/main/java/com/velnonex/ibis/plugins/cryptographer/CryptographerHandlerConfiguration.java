package com.velnonex.ibis.plugins.cryptographer;

import com.google.common.collect.Streams;
import com.velnonex.ibis.plugins.cryptographer.aes.AESHandler;
import com.velnonex.ibis.plugins.cryptographer.awsv4signature.AWSv4SignatureHandler;
import com.velnonex.ibis.plugins.cryptographer.cms_asn1.CMSHandler;
import com.velnonex.ibis.plugins.cryptographer.hmac.MACHandler;
import com.velnonex.ibis.plugins.cryptographer.pgp.PGPHandler;
import com.velnonex.ibis.plugins.cryptographer.unixcrypt.CryptHandler;
import com.velnonex.ibis.plugins.cryptographer.websale3des.Websale3DESHandler;

import java.util.List;
import java.util.stream.Stream;

/**
 * Configuration class to handle all registered cryptography handlers.
 */
class CryptographerHandlerConfiguration {
  private CryptographerHandlerConfiguration() {
    // not invokable
  }

  /**
   * This must stay declared before HANDLERS. Static fields initialise in textual order, and
   * registerHandlers reads DEFAULT_HANDLER; swapping them would wrap null.
   */
  private static final SimpleCryptographerHandler DEFAULT_HANDLER = new Websale3DESHandler();
  private static final List<CryptographerHandler> HANDLERS = registerHandlers();

  /**
   * Returns all handlers, specified in the configuration of this class.
   * @return list of handlers as plugin
   */
  static List<CryptographerHandler> getHandlers() {
    return HANDLERS;
  }

  /**
   * Returns the default handler, specified in the configuration of this class.
   * @return client info of the handler
   */
  static CryptographerHandlerClientInfo getDefaultHandlerClientInfo() {
    return DEFAULT_HANDLER;
  }

  /**
   * PGP is listed first, then the wrapped simple handlers. Callers that take the first matching
   * type therefore depend on this order. The returned list is unmodifiable and shared by all
   * callers.
   */
  private static List<CryptographerHandler> registerHandlers() {
    // adapter to call all simple handlers in the server plugin
    Stream<CryptographerHandlerWrapper> simpleHandlers = Stream.<SimpleCryptographerHandler>of(
            new MACHandler(),
            DEFAULT_HANDLER,
            new CMSHandler(),
            new CryptHandler(),
            new AESHandler(),
            new AWSv4SignatureHandler())
            .map(CryptographerHandlerWrapper::new);

    // PGPHandler is registered unwrapped, so it receives the raw property input and output
    // streams.
    Stream<PGPHandler> handlers = Stream.of(new PGPHandler());

    return Streams.<CryptographerHandler>concat(handlers, simpleHandlers).toList();
  }
}
