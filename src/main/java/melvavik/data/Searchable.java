/*
 * Filters an iterable collection by a criteria string of semicolon-separated name=regex terms. An
 * element is kept when any term's regex is found in the named property's text. Each term is
 * resolved once, against the runtime class of the first element, to a field or a get-prefixed
 * method, and terms that resolve to neither are dropped. Matches go into a new SearchableList.
 * Exceptions are swallowed, so an empty collection, a null first element, unusable terms or a
 * failure all return whatever was collected so far.
 */
package melvavik.data;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class Searchable<T> implements Iterable<T>, ISearchable<T>{

    @Override
    public Searchable<T> search(String criteria) {
        // Defaults to case-insensitive matching.
        return search(criteria, false);
    }

    public Searchable<T> search(String criteria, boolean caseSensitive) {
        SearchableList<T> result = new SearchableList<>();
        try {
            Iterator<T> it = iterator();
            // Only the first element is inspected to resolve terms, so every element is searched
            // with that element's members.
            if (it.hasNext()) {
                T el = it.next();
                if (el != null) {
                    List<SearchCriteria> _search = new ArrayList<>();
                    // For example, "name=^ab;level=5" yields two terms, and an element matches if
                    // either of them finds its pattern.
                    for (String s : criteria.split(";")) {
                        SearchCriteria c = new SearchCriteria(s,
                                el, caseSensitive);
                        if (c.isOk())
                            _search.add(c);
                    }
                    if (!_search.isEmpty()) {
                        // The labelled continue stops at the first matching term, so each element
                        // is added at most once even when several terms match.
                        loop:
                        for (T element : this) {
                            for (SearchCriteria c : _search) {
                                if (c.find(element)) {
                                    result.add(element);
                                    continue loop;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    abstract public int size();

    private class SearchCriteria {

        Pattern _value;

        Field _f;

        Method _m;

        /**
         * A term without = makes v[1] throw ArrayIndexOutOfBoundsException, and a bad regex throws
         * PatternSyntaxException. Both leave the constructor and end up in search's catch.
         */
        public SearchCriteria(String cond, T elem, boolean caseSensitive) {
            if (elem != null) {
                String[] v = cond.split("=");

                int flags;
                if (caseSensitive) {
                    flags = 0;
                } else {
                    flags = Pattern.CASE_INSENSITIVE;
                }

                _value = Pattern.compile(v[1].trim(), flags);
                v[0] = v[0].trim();
                // Walks from the element's class up through its superclasses and stops at the
                // first match, so a subclass member shadows an inherited one.
                for (Class<?> c = elem.getClass(); c != null; c = c
                        .getSuperclass()) {
                    for (Field f : c.getClass().getDeclaredFields()) {
                        if (f.getName().equalsIgnoreCase(v[0]) && f.isAccessible()) {
                            _f = f;
                            return;
                        }
                    }
                    for (Method m : c.getDeclaredMethods()) {
                        // The name check ignores case and parameter count. For example, "level"
                        // matches getLevel, and a getter that needs arguments makes invoke throw,
                        // which find treats as no match.
                        if (m.getName().equalsIgnoreCase("get" + v[0])) {
                            _m = m;
                            return;
                        }
                    }
                }
            }
        }

        public boolean isOk() {
            return _m != null || _f != null;
        }

        public boolean find(T element) {
            Object val;
            // A resolved field takes priority over a method.
            if (_f != null) {
                try {
                    val = _f.get(element);
                } catch (Exception e) {
                    return false;
                }
            } else {
                try {
                    val = _m.invoke(element);
                } catch (Exception e) {
                    return false;
                }
            }

            if (val != null) {
                // find looks for the pattern anywhere in the value's toString, so "level=5"
                // matches 15 and 50. Anchor it with ^ and $ for an exact match.
                Matcher m = _value.matcher(val.toString());
                return m.find();
            }

            return false;
        }

        /**
         * Renders the term as member=pattern, for example getLevel()=5.
         */
        public String toString() {
            String result = "";
            if (_f != null)
                result += _f.getName();
            if (_m != null)
                result += _m.getName() + "()";
            result += "=" + _value.pattern();
            return result;
        }
    }
}
