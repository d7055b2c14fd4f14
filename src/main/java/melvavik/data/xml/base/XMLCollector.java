package melvavik.data.xml.base;

import org.w3c.dom.Node;

/**
 * A field value that {@link XMLObject} does not map itself: it is handed the node of the field to
 * read as it likes.
 */
public interface XMLCollector {
    void load(Node node);
}
