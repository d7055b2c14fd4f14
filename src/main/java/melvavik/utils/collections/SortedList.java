/*
 * Linked list kept in comparator order by add(E), which inserts before the first element that
 * compares greater, so equal elements keep their insertion order.
 */
package melvavik.utils.collections;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Класс коллекции, которая поддерживает сортировку и осуществляет слияние
 * добавления элемента и его помещение в требуемый индекс.
 */
public class SortedList<E> extends LinkedList<E>
{
	private static final long serialVersionUID = -957910697010748724L;
	
	private Comparator<E> _comparator;
	
	public SortedList(Comparator<E> c)
	{
		_comparator = c;
	}
	
	public SortedList(Comparator<E> c, Collection<? extends E> col)
	{
		this._comparator = c;
		for (E element : col)
		{
			this.add(element);
		}
	}
	
	/**
	 * Places the element at the given index without checking order; addLast uses this too, so
	 * callers of either must keep the order themselves.
	 */
	public void add(int index, E element)
	{
		super.add(index, element);
	}
	
	public boolean add(E elem)
	{
		boolean done = false;
		boolean myTurn = false;
		int i = 0;
		
		// Example with an int comparator and list [1,3,3]: adding 2 stops at i=1, while adding 3
		// finds no greater element and is appended at i=3.
		while (!done && i < size())
		{
			myTurn = (_comparator.compare(elem, get(i)) < 0);
			done = myTurn;
			
			if (!done)
			{
				i++;
			}
		}
		
		super.add(i, elem);
		return true;
	}
	
	public void addLast(E o)
	{
		this.add(this.size(), o);
	}
}
