/*
 * Static helpers for collections: picking one element at a random position and concatenating two
 * collections into a new list.
 */
package melvavik.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Класс, который предоставляет статические методы, которые облегчают работу с
 * коллекциями.
 */
public class CollectionUtils
{
	public static <T> T getRandomElement(final Collection<T> collection)
	{
		// Walks the iteration order up to the index from Rnd.get and returns the element found
		// there; if the walk ends before that index, null is returned.
		int index = Rnd.get(0, collection.size() - 1);
		int i = 0;
		
		for (T element : collection)
		{
			if (i++ == index)
			{
				return element;
			}
		}
		
		return null;
	}
	
	public static <T> Collection<T> merge(final Collection<T> col1, final Collection<T> col2)
	{
		ArrayList<T> result = new ArrayList<T>();
		result.addAll(col1);
		result.addAll(col2);
		
		return result;
	}
}
