/*
 * Shared base for choreography activities. It keeps an initiating participant name, a top and a
 * bottom participant list, and a loop type with its characteristics, and converts all of them to
 * and from a flat MapProperty. Reading and writing mirror each other: an absent key becomes null,
 * and a null field removes its key, so null and an empty list stay distinct across a round trip.
 * Loop characteristics sit in the same map as the activity's own keys, and which object is read or
 * written depends on the loop type, so the type is set before the characteristics are read.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNLoopType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNMultiInstanceLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNStandardLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.I_BPMNLoopCharacteristics;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNFlowNode;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipant;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.ArrayList;
import java.util.List;

public abstract class BPMNChoreographyActivity extends BPMNFlowNode implements I_BPMNLoopCharacteristics
{
  /**
   * Null when no "InitiatingParticipant" key was read; a null value removes that key on write.
   */
  private String initiatingParticipant;

  /**
   * Null means the key is absent, while an empty list still writes an empty list property. The
   * setters store the caller's list reference as is.
   */
  private List<BPMNParticipant> participantsAtTop;
  private List<BPMNParticipant> participantsAtBottom;

  private BPMNLoopType loopType = BPMNLoopType.None;
  /**
   * Created on demand by the typed getters, which replace it when it holds a different kind. It
   * may stay null while the type is None.
   */
  private BPMNLoopCharacteristics loopCharacteristics = null;

  @Override
  public void setValuesFromMapProperty(MapProperty properties)
  {
    super.setValuesFromMapProperty(properties);

    // The default is null, so reloading from a map without this key clears any earlier value.
    initiatingParticipant = getStringPropertyValue("InitiatingParticipant", properties, null);

    if (properties.containsProperty("ParticipantsAtTop"))
    {
      participantsAtTop = new ArrayList<BPMNParticipant>();

      // Each entry is cast to MapProperty and wrapped in a BPMNParticipant. An entry of another
      // property type throws ClassCastException, and so does a "ParticipantsAtTop" key that holds
      // a non-list property.
      ListProperty participantsProperty = (ListProperty)properties.get("ParticipantsAtTop");
      IBISProperty[] propertyArray = participantsProperty.getPropertyArray();

      for (Object participantPropertyObject : propertyArray)
      {
        participantsAtTop.add(new BPMNParticipant((MapProperty)participantPropertyObject));
      }
    }
    else
    {
      participantsAtTop = null;
    }

    if (properties.containsProperty("ParticipantsAtBottom"))
    {
      participantsAtBottom = new ArrayList<BPMNParticipant>();

      // Same conversion as the top list, so the same cast rules apply.
      ListProperty participantsProperty = (ListProperty)properties.get("ParticipantsAtBottom");
      IBISProperty[] propertyArray = participantsProperty.getPropertyArray();

      for (Object participantPropertyObject : propertyArray)
      {
        participantsAtBottom.add(new BPMNParticipant((MapProperty)participantPropertyObject));
      }
    }
    else
    {
      participantsAtBottom = null;
    }

    // A missing or unknown "LoopType" falls back to None.
    BPMNLoopType storedLoopType = BPMNLoopType.valueOf(getStringPropertyValue("LoopType", properties, BPMNLoopType.None.toString()));
    setLoopType(storedLoopType != null ? storedLoopType : BPMNLoopType.None);

    // Characteristics are read from this same map, not from a nested one. For None nothing is
    // read, and loopCharacteristics keeps whatever object it held before.
    if (getLoopType() == BPMNLoopType.Standard)
    {
      // This call forces a standard characteristics object, replacing an object of any other kind
      // left over from an earlier type.
      BPMNStandardLoopCharacteristics standardLoopCharacteristics = getStandardLoopCharacteristics();
      standardLoopCharacteristics.setValuesFromMapProperty(properties);
    }
    else if (getLoopType() == BPMNLoopType.MultiInstance)
    {
      BPMNMultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = getMultiInstanceLoopCharacteristics();
      multiInstanceLoopCharacteristics.setValuesFromMapProperty(properties);
    }
  }

  @Override
  public void setValuesToMapProperty(MapProperty result)
  {
    super.setValuesToMapProperty(result);

    // Removing the key, rather than skipping it, means a result that already holds
    // "InitiatingParticipant" does not keep an old value.
    if (initiatingParticipant == null)
    {
      result.removeProperty("InitiatingParticipant");
    }
    else
    {
      result.setProperty(new StringProperty("InitiatingParticipant", initiatingParticipant));
    }

    if (participantsAtTop == null)
    {
      result.removeProperty("ParticipantsAtTop");
    }
    else
    {
      ListProperty participantsProperty = new ListProperty("ParticipantsAtTop");

      for (BPMNParticipant participant : participantsAtTop)
      {
        // Each participant gets its own MapProperty named "Participant", matching the entries the
        // read side casts back to MapProperty.
        MapProperty participantProperty = new MapProperty("Participant");

        participant.setValuesToMapProperty(participantProperty);

        participantsProperty.addProperty(participantProperty);
      }

      result.setProperty(participantsProperty);
    }

    if (participantsAtBottom == null)
    {
      result.removeProperty("ParticipantsAtBottom");
    }
    else
    {
      ListProperty participantsProperty = new ListProperty("ParticipantsAtBottom");

      for (BPMNParticipant participant : participantsAtBottom)
      {
        MapProperty participantProperty = new MapProperty("Participant");

        participant.setValuesToMapProperty(participantProperty);

        participantsProperty.addProperty(participantProperty);
      }

      result.setProperty(participantsProperty);
    }

    // The type is always written, and before the characteristics, so reading the map back takes
    // the same branch below.
    result.setProperty(new StringProperty("LoopType", getLoopType().toString()));

    // For None no characteristics keys are written, even if loopCharacteristics still holds an
    // object from an earlier type.
    if (getLoopType() == BPMNLoopType.Standard)
    {
      BPMNStandardLoopCharacteristics standardLoopCharacteristics = getStandardLoopCharacteristics();
      standardLoopCharacteristics.setValuesToMapProperty(result);
    }
    else if (getLoopType() == BPMNLoopType.MultiInstance)
    {
      BPMNMultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics = getMultiInstanceLoopCharacteristics();
      multiInstanceLoopCharacteristics.setValuesToMapProperty(result);
    }
  }

  public String getInitiatingParticipant()
  {
    return initiatingParticipant;
  }

  public void setInitiatingParticipant(String initiatingParticipant)
  {
    this.initiatingParticipant = initiatingParticipant;
  }

  public List<BPMNParticipant> getParticipantsAtTop()
  {
    return participantsAtTop;
  }

  public void setParticipantsAtTop(List<BPMNParticipant> participants)
  {
    participantsAtTop = participants;
  }

  public List<BPMNParticipant> getParticipantsAtBottom()
  {
    return participantsAtBottom;
  }

  public void setParticipantsAtBottom(List<BPMNParticipant> participantsAtBottom)
  {
    this.participantsAtBottom = participantsAtBottom;
  }

  @Override
  public BPMNLoopType getLoopType()
  {
    return loopType;
  }

  @Override
  public void setLoopType(BPMNLoopType loopType)
  {
    this.loopType = loopType;
  }

  @Override
  public BPMNLoopCharacteristics getLoopCharacteristics()
  {
    // May be null or either kind of object. Unlike the typed getters, it never creates or replaces
    // one.
    return loopCharacteristics;
  }

  @Override
  public BPMNStandardLoopCharacteristics getStandardLoopCharacteristics()
  {
    // instanceof is false for null, so this also covers the first call. Any object that is not
    // standard is replaced by a fresh one, and its settings are lost.
    if (!(loopCharacteristics instanceof BPMNStandardLoopCharacteristics))
    {
      loopCharacteristics = new BPMNStandardLoopCharacteristics();
    }

    return (BPMNStandardLoopCharacteristics)loopCharacteristics;
  }

  @Override
  public BPMNMultiInstanceLoopCharacteristics getMultiInstanceLoopCharacteristics()
  {
    // Same rule as the standard getter: null or any object that is not multi-instance is replaced
    // by a new one.
    if (!(loopCharacteristics instanceof BPMNMultiInstanceLoopCharacteristics))
    {
      loopCharacteristics = new BPMNMultiInstanceLoopCharacteristics();
    }

    return (BPMNMultiInstanceLoopCharacteristics)loopCharacteristics;
  }

  @Override
  public void setLoopCharacteristics(BPMNLoopCharacteristics loopCharacteristics)
  {
    // loopType is left unchanged. Writing goes through the getter that matches loopType, which
    // replaces an object of a different kind.
    this.loopCharacteristics = loopCharacteristics;
  }
}
