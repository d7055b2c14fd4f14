package melvavik.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link Searchable} held in a list, in the order of adding; the result of a search.
 */
public class SearchableList<T> extends Searchable<T> {

	/**
	 * Elements, duplicates and nulls included, come back in the order added; nothing here is
	 * synchronized.
	 */
	private List<T> _list = new ArrayList<>();

	public void add(T element) {
		_list.add(element);
	}

	@Override
	public Iterator<T> iterator() {
		return _list.iterator();
	}

	@Override
	public int size() {
		return _list.size();
	}
}
