package melvavik.data.xml.base;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.NamedNodeMap;

/**
 * Класс, представляющий собой хранилище объектов (используется HashMap) в котором для каждого значения генерируется
 * ключ определённого класса.<br>
 * {@link #_map} содержит все загруженные объекты. Элементы создаются для дочерних узлов с именем {@link #_node}
 * через {@link #createValue()}.
 * @param <K> тип ключа объектов
 * @param <V> тип самих объектов
 */
public abstract class XMLMap<K, V extends XMLObject> extends XMLList implements Iterable<V> {
    /**
     * Хранилище, в котором содержатся все считанные значения.
     */
    private Map<K, V> _map = new HashMap<>();

    /**
     * Название узла, которое соответствует элементам данного контейнера.
     */
    private String _node;

    /**
     * Класс элементов хранилища.
     */
    private Class<V> _elementClass;

    public XMLMap(String node, Class<V> elementClass) {
        _node = node;
        _elementClass = elementClass;
    }

    @Override
    public Iterator<V> iterator() {
        return _map.values().iterator();
    }

    public boolean isEmpty() {
        return _map.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public void remove(Object v) {
        // The key is computed from the object itself, so the object must still produce the same
        // key it had when it was added.
        _map.remove(getKey((V)v));
    }

    public V get(Object key) {
        return _map.get(key);
    }

    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    public int size() {
        return _map.size();
    }

    protected V createValue() {
        try {
            if (_elementClass != null)
            {
                // A class without a usable no-argument constructor prints an error and yields null,
                // which skips the node.
                return _elementClass.newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Создание объекта value. Если вернуть null, то данный элемент не добавляется в список.
     * @return элемент хранилища
     */
    @Override
    protected XMLObject createNew(String nodeName, NamedNodeMap attr) {
        // Children with other names return null and are skipped.
        return nodeName.equals(_node) ? createValue() : null;
    }

    /**
     * Сам объект добавляется в список для хранения.
     * @param obj загруженный объект
     */
    @Override
    @SuppressWarnings("unchecked")
    public void addObject(XMLObject obj) {
        // Two elements with equal keys overwrite each other; the one that appears later in the
        // document is kept.
        _map.put(getKey((V)obj), (V)obj);
    }

    /**
     * Получение списка объектов данного контейнера.
     * @return список объектов контейнера
     */
    public Collection<V> values() {
        return _map.values();
    }

    @Override
    public void innerStore(XMLStreamWriter writer) {
        for (V o : _map.values()) {
            // Each element is renamed to the container's item tag before writing, so that reading
            // the output back maps it to the same node again.
            o.setNodeName(_node);
            o.store(writer);
        }
    }

    /**
     * Получение ключа по элементу списка.
     * @param obj элемент
     * @return сгенерированный ключ
     */
    protected abstract K getKey(V obj);
}
