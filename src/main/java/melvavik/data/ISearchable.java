/*
 * Declares a search that returns another searchable holding the matches for a criteria string.
 */
package melvavik.data;

public interface ISearchable<T> {

    ISearchable<T> search(String criteria);

}
