package com.velnonex.ibis.server.cache;

public class MembershipEvent {

    private final NodeName nodeName;

    public MembershipEvent(NodeName nodeName) {
      // The null check happens in the constructor, so getNodeName never returns null.
      if (nodeName == null)
        throw new NullPointerException("nodeName");
      this.nodeName = nodeName;
    }

    /**
     * Returns the name of the node this event refers to
     * @return
     */
    public NodeName getNodeName() {
      return nodeName;
    }

    @Override
    public String toString() {
      return "MembershipEvent{nodeName=" + nodeName +
          '}';
    }
  }
