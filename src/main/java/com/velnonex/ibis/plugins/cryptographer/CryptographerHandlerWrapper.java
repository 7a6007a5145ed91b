package com.velnonex.ibis.plugins.cryptographer;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

/**
 * This class takes a simple cryptography handler and provides it as a cryptography handler.
 * Because a simple cryptography handler does not constrain the usage of the property message
 * it needs to be wrapped to provide a uniform set of arguments.
 * It creates an instance of the property handler and forwards it to the simple cryptography handler.
 */
public class CryptographerHandlerWrapper implements CryptographerHandler {

  /**
   * The type, wizard panel and title are all taken from this delegate.
   */
  private final SimpleCryptographerHandler delegate;

  public CryptographerHandlerWrapper(final SimpleCryptographerHandler delegate) {
    this.delegate = delegate;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle(final InputStream inputMessage,
                     final OutputStream outputMessage,
                     final InputStream[] propertyMessages,
                     final OutputStream[] propertyOutputMessages) throws VelnonexException {
    // Only the first property stream is handed on, as a parsed property handler. The property
    // output streams are not passed to the delegate.
    IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);

    this.delegate.handle(inputMessage, outputMessage, propertyHandler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return this.delegate.getType();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
    return this.delegate.getWizardPanelClass();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitleMessageKey() {
    return this.delegate.getTitleMessageKey();
  }
}
