/*
 * Detects which EDI format a text fragment is in. Each candidate resolver class is instantiated in
 * a fixed order and asked to resolve the fragment, and the first that accepts is kept for
 * getFormatResolver.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.plugins.edi.resolver.EDIFactResolver;
import com.velnonex.ibis.plugins.edi.resolver.HL7Resolver;
import com.velnonex.ibis.plugins.edi.resolver.Resolver;
import com.velnonex.ibis.plugins.edi.resolver.VDAResolver;
import com.velnonex.ibis.plugins.edi.resolver.X12Resolver;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

public class FormatResolverFactory {

  private static final IBISTracer Tracer = IBISTracer.getTracer(FormatResolverFactory.class);
  /**
   * Order matters: the constructor stops at the first resolver that accepts, so earlier entries
   * win when a fragment fits more than one.
   */
  protected Class<?>[] resolverClasses = {EDIFactResolver.class, X12Resolver.class,
      HL7Resolver.class, VDAResolver.class};

  protected Resolver resolver = null;

  public FormatResolverFactory(String fragment) throws VelnonexException {
    for (Class<?> resolverClass : resolverClasses) {
      Resolver resolverInstance = getInstance(resolverClass);
      // A resolver that throws while resolving is logged and skipped; a failure in getInstance is
      // outside this try and aborts the constructor.
      try {
        if (resolverInstance.resolve(fragment)) {
          resolver = resolverInstance;
          return;
        }
      } catch (VelnonexException e) {
        Tracer.error("FormatResolverFactory()", e);
        continue;
      }
    }
    resolver = null;
    // Reached only when no resolver accepted, so a successfully constructed factory holds a
    // non-null resolver.
    throw new VelnonexException("FormatResolverFactory_ErrorDetectResolver");
  }

  public Resolver getFormatResolver() {
    return resolver;
  }

  /**
   * Creates the class through its no-argument constructor; any failure, including a class that is
   * not a Resolver, becomes CannotConstructNeededComponent.
   */
  protected Resolver getInstance(Class<?> resolverClass) throws VelnonexException {
    try {
      Object object = (Object) resolverClass.getDeclaredConstructor().newInstance();
      if (Tracer.isDebugEnabled())
        Tracer.debug("getInstance() current instance: " + object);
      if (object instanceof Resolver) {
        return (Resolver) object;
      } else {
        if (Tracer.isDebugEnabled())
          Tracer.debug("This class is not instance of EDI resolver! class name - "
              + resolverClass.getCanonicalName());
        throw new VelnonexException("CannotConstructNeededComponent");
      }
    } catch (Throwable e) {
      if (Tracer.isDebugEnabled())
        Tracer.debug("Can't instantiate class " + resolverClass.getCanonicalName());
      throw new VelnonexException("CannotConstructNeededComponent");
    }
  }

}
