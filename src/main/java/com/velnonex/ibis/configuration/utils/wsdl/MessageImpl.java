package com.velnonex.ibis.configuration.utils.wsdl;

import javax.wsdl.Part;

/**
 * This is an extension to {@link com.ibm.wsdl.MessageImpl} to allow
 * indvidual control of the messages parts (within the message).
 * */
public class MessageImpl extends com.ibm.wsdl.MessageImpl
{
	/**serialVersionUID
	 * */
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the addition order in step with the parts map; nothing is changed when no part has
	 * that name.
	 */
	@Override
	public Part removePart(String partName) 
	{
		Part removedPart = super.removePart(partName);
		if (removedPart != null)
		{
			// keep the addition order in sync with the removed part
			this.additionOrderOfParts.remove(partName);
		}
		return removedPart;
	}
	
	/**
	 * Renames a Part within the message.
	 * Will do nothing, if there is no part found to be renamed or if there already there is a part with the new part name.
	 * @param oldPartName
	 * @param newPartName
	 */
	public void renamePart(String oldPartName, String newPartName)
	{
		// No-op when the old name is absent or the new name is taken, including renaming a part to
		// its own name.
		if (this.parts.containsKey(oldPartName) && this.parts.containsKey(newPartName) == false)
		{
			// The same Part object is kept and renamed, so existing references to it see the new
			// name.
			Part partToBeRenamed = (Part) this.parts.remove(oldPartName);
			partToBeRenamed.setName(newPartName);
			this.parts.put(newPartName, partToBeRenamed);

			int oldPartIndex = -1;
			for (int i = 0; i < this.additionOrderOfParts.size(); i++)
			{
				if (this.additionOrderOfParts.get(i).equals(oldPartName))
				{
					oldPartIndex = i;
					break;
				}
			}
			// The new name takes the old one's slot, so ordering is preserved: [a, b, c] with b
			// renamed to x becomes [a, x, c].
			if (oldPartIndex >= 0)
			{
				this.additionOrderOfParts.remove(oldPartIndex);
				this.additionOrderOfParts.add(oldPartIndex, newPartName);
			}
		}
	}
	
}
