/*
 * Generic map from int indices to values that returns a fixed default for any index not stored, so
 * only non-default entries are kept.
 */
package edu.columbia.ccls.utilities;

import java.util.HashMap;
import java.util.Map;

public class SparseArray <T> {

	protected Map<Integer, T> map;
	private final T defaultVal;

	public SparseArray(T defaultVal)
	{
		this.map = new HashMap<Integer, T>();
		this.defaultVal = defaultVal;
	}

	public T get(int index)
	{
		T val = this.map.get(index);
		if(val == null)
		{
			val = this.defaultVal;
		}
		return val;
	}

	public T get(int index, T alternative)
	{
		T val = this.get(index);
		if(val == null)
		{
			val = alternative;
		}
		return val;
	}

	public T put(int index, T val)
	{
		// The default is matched by reference, not by equals; putting it removes the entry, and
		// both branches return the old value or the default.
		if(val == this.defaultVal)
		{
			val = this.map.remove(Integer.valueOf(index));
			if(val == null)
			{
				val = defaultVal;
			}
		}
		else
		{
			if(val == null)
			{
				throw new NullPointerException();
			}

			val = this.map.put(index, val);
			if(val == null)
			{
				val = this.defaultVal;
			}
		}
		
		return val;
	}
}
