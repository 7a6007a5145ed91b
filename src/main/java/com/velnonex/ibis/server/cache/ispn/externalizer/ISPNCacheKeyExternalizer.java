/*
 * Infinispan externalizer for CacheKey. It writes only the key's name as a modified-UTF-8 string
 * and rebuilds a key from that name.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.cache.CacheKey;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

public class ISPNCacheKeyExternalizer implements AdvancedExternalizer<CacheKey>{

  /**
   * Kept because the externalizer may itself be serialized with the cache configuration.
   */
  private static final long serialVersionUID = 1L;

  public Set<Class<? extends CacheKey>> getTypeClasses()
  {
    return Collections.<Class<? extends CacheKey>>singleton(CacheKey.class);
  }

  public Integer getId()
  {
    return AdvancedExternalizerIDs.CacheKey;
  }

  @Override
  public void writeObject(ObjectOutput output, CacheKey object) throws IOException
  {
    // Only the name is stored, so any other key state is lost. writeUTF limits the encoded name to
    // 65535 bytes.
    output.writeUTF(object.getName());
  }

  @Override
  public CacheKey readObject(ObjectInput input) throws IOException, ClassNotFoundException
  {
    return new CacheKey(input.readUTF());
  }

}
