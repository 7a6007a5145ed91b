/*
 * Infinispan externalizer for ISPNCacheValue. It writes the frame itself and hands the wrapped
 * value to a registered ValueExternalizer chosen by exact class. The frame is: a version byte, the
 * modification time as a long, an attribute count, a name and value string for each attribute, the
 * value externalizer ID, the payload length, then the payload bytes. Reading follows the same
 * order and picks the value externalizer by the stored ID. Both lookup maps are filled once in the
 * constructor and only read afterwards.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

import com.velnonex.ibis.server.cache.CacheValueAttribute;
import com.velnonex.ibis.server.cache.ispn.ISPNCacheValue;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * custom extension to the ISPN marshalling behavior.
 * 
 * 
 * @param <T>
 */
public class ISPNCacheValueExternalizer<T> implements AdvancedExternalizer<ISPNCacheValue<T>>
{

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(ISPNCacheValueExternalizer.class);

  /**
   * Written as the first byte of every value. readObject currently skips it, but it leaves room to
   * change the format later.
   */
  private static final byte VERSION = 1;

  /**
   * Maps the ID found in the stream to its reader. IDs are unique because the constructor rejects
   * duplicates.
   */
  private final Map<Integer, ValueExternalizer> idMapping;

  /**
   * Maps exact value classes to writers. A subclass that is not listed gets no externalizer, even
   * if its parent is registered.
   */
  private final Map<Class, ValueExternalizer> classMapping;

  /**
   * Creates a new instance of externalizers
   * 
   * @param externalizers the value externalizers to register
   */
  public ISPNCacheValueExternalizer(final ValueExternalizer... externalizers)
  {
    // A null array leaves both maps empty. Every write then fails with "Unsupported class" and
    // every read fails with an unknown ID.
    if (externalizers != null)
    {
      idMapping = new HashMap<Integer, ValueExternalizer>(externalizers.length);
      classMapping = new HashMap<Class, ValueExternalizer>(externalizers.length);
      for (ValueExternalizer externalizer : externalizers)
      {
        // The null check must come before the duplicate and range checks, because the range check
        // unboxes the ID and would throw NullPointerException.
        if (externalizer.getId() == null)
        {
          throw new IllegalArgumentException("Externalizer ID must not be null: "
              + externalizer.getClass().getName());
        }
        if (idMapping.containsKey(externalizer.getId()))
        {
          throw new IllegalArgumentException("Externalizer ID already registered: "
              + externalizer.getId());
        }
        // IDs below 128 are rejected, so the smallest accepted ID is 128.
        if (externalizer.getId() < 128)
        {
          throw new IllegalArgumentException("Externalizer ID must be >= 128: "
              + externalizer.getId());
        }
        final Set<Class<?>> externalizerSet = externalizer.getTypeClasses();
        // Every externalizer must claim at least one class, or it could never be chosen when
        // writing.
        if (externalizerSet == null || externalizerSet.isEmpty())
        {
          throw new IllegalArgumentException("Externalizer classes must not be null or empty: "
              + externalizer.getId());
        }
        for (Class clazz : externalizerSet)
        {
          // One class may belong to only one externalizer. A clash aborts construction with an
          // exception, so a partly filled map is never used.
          if (classMapping.containsKey(clazz))
          {
            throw new IllegalArgumentException("Externalizer class already registered: "
                + clazz.getName());
          }
          classMapping.put(clazz, externalizer);
        }
        // The ID is registered only after all its classes were accepted.
        idMapping.put(externalizer.getId(), externalizer);
      }
    }
    else
    {
      idMapping = new HashMap<Integer, ValueExternalizer>(0);
      classMapping = new HashMap<Class, ValueExternalizer>(0);
    }
  }

  /**
   * A raw singleton, so the same set can be returned for every T without a generic array or cast
   * per call.
   */
  @SuppressWarnings("unchecked")
  private static final Set TYPE_CLASSES = Collections.singleton(ISPNCacheValue.class);

  @SuppressWarnings("unchecked")
  public Set<Class<? extends ISPNCacheValue<T>>> getTypeClasses()
  {

    return TYPE_CLASSES;
  }

  public Integer getId()
  {
    return AdvancedExternalizerIDs.CacheValue;
  }

  /**
   * Exact-class lookup, so subclasses must be listed by their own externalizer. Returns null for
   * unregistered classes.
   */
  public ValueExternalizer getValueExternalizer(final Class<?> clazz)
  {
    return classMapping.get(clazz);
  }

  @Override
  public void writeObject(final ObjectOutput output, final ISPNCacheValue<T> object)
      throws IOException
  {
    output.writeByte(VERSION);

    //write modification date
    output.writeLong(object.modified());

    //write the attributes
    final Map<String, CacheValueAttribute> attributes = object.getAttributes();
    // The count lets the reader know how many name/value pairs follow. Each string is limited to
    // 65535 encoded bytes by writeUTF.
    output.writeInt(attributes.size());
    for (CacheValueAttribute attribute : attributes.values())
    {
      output.writeUTF(attribute.getName());
      output.writeUTF(attribute.getValue());
    }

    // A null value throws NullPointerException here before any externalizer is chosen.
    final ValueExternalizer<T> externalizer = getValueExternalizer(object.getValue().getClass());
    if (externalizer == null)
    {
      throw new IOException("Unsupported class for externalization "
          + object.getValue().getClass());
    }
    // byte arrays are written directly without an intermediate buffer
    if (343 == externalizer.getId())
    {
      // For ID 343 the array is written as-is after its length, which avoids copying it into a
      // buffer first.
      output.writeInt(externalizer.getId());
      output.writeInt(((byte[]) object.getValue()).length);
      output.write((byte[]) object.getValue());
    }
    else
    {
      // Other values are written to a memory buffer first, because the payload length must go into
      // the stream before the payload itself.
      final FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream(1024);
      final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

      externalizer.writeObject(dataOutputStream, object.getValue());

      output.writeInt(externalizer.getId());
      // Example: an Integer value 5 with no attributes gives 1 version byte, 8 bytes of time, a
      // 4-byte count of 0, ID 341, length 4, and 4 value bytes, so 25 bytes in all.
      output.writeInt(byteArrayOutputStream.getSize());
      byteArrayOutputStream.writeTo(output);
    }
  }

  @Override
  public ISPNCacheValue<T> readObject(final ObjectInput input) throws IOException, ClassNotFoundException
  {
    //read version -- not used yet
    input.readByte();

    //read modification date
    final long modified = input.readLong();

    //read attributes
    final int numAttr = input.readInt();
    // Stays null when the count is 0 or negative, and null is then passed as the attribute array.
    // Attributes go into a HashSet, so pairs that are equal collapse to one.
    Set<CacheValueAttribute> attributes = null;
    if (numAttr > 0)
    {
      attributes = new HashSet<CacheValueAttribute>(numAttr);
      for (int i = 0; i < numAttr; i++)
      {
        attributes.add(new CacheValueAttribute(input.readUTF(), input.readUTF()));
      }
    }

    // Initialized to 0, so a failure while reading the ID itself is reported with 0 in the
    // message.
    Integer externalizerID = 0;
    try
    {
      externalizerID = input.readInt();
      ValueExternalizer<T> externalizer = idMapping.get(externalizerID);
      if (externalizer == null)
      {
        throw new IOException("Unknown externalizer for id: " + externalizerID);
      }
      // The stored length sizes the buffer and readFully reads exactly that many bytes. A negative
      // length throws, and that exception is wrapped below.
      final byte[] buffer = new byte[input.readInt()];
      input.readFully(buffer);
      T value;
      // For byte arrays the buffer itself becomes the value, with no further decoding.
      if (343 == externalizerID)
      {
        @SuppressWarnings("unchecked")
        final T tmpvalue = (T) buffer;
        value = tmpvalue;
      }
      else
      {
        value = externalizer.readObject(new DataInputStream(
            new FastByteArrayInputStream(buffer)));
      }
      // The modification time and attributes read above are restored together with the value.
      return ISPNCacheValue.<T> cacheValue(value, modified,
          attributes == null ? null : attributes.toArray(new CacheValueAttribute[attributes.size()]));
    }
    catch (Exception ex)
    {
      // Every failure, including the unknown-ID IOException thrown above and runtime exceptions,
      // is rewrapped with the ID for diagnosis.
      throw new IOException("Value deserialization failed for " + externalizerID, ex);
    }
  }

}
