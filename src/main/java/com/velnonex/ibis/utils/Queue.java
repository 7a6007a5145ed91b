package com.velnonex.ibis.utils;

import java.util.Vector;

public class Queue extends Vector
{
	public Object enqueue(Object o)
	{
		addElement(o);
		return o;
	}

	/**
	 * Returns null when empty, so a queued null cannot be told apart from an empty queue.
	 */
	public Object dequeue()
	{
		int len = size();

		if(len == 0)
		{
			return null;
		}
		else
		{
			Object obj = elementAt(0);
			removeElementAt(0);
			return obj;
		}
	}
}
