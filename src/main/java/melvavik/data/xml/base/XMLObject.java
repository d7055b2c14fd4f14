package melvavik.data.xml.base;

import melvavik.annotations.XmlField;
import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformFactory;
import melvavik.configurations.TransformationException;
import melvavik.json.JSONObject;
import melvavik.utils.JarUtils;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Node;

/**
 * Базовый класс для загрузки объекта из XML-ноды и записи его обратно в XML на основе аннотаций
 * {@link XmlField}.<br>
 * Поле заполняется из атрибута ({@link XmlField#propertyName()}) или из текста самой ноды либо дочерней ноды
 * с именем {@link XmlField#nodeName()}. Значение преобразуется через {@link TransformFactory} или через метод,
 * указанный в {@link XmlField#set()}. Поля, уже содержащие XMLObject или XMLCollector, загружаются рекурсивно.
 * Поля с {@link XmlField#loadFirst()} обрабатываются раньше остальных.
 */
public abstract class XMLObject {
    /**
     * Специальный ключ для полей, привязанных к самой ноде объекта, а не к дочерним нодам.
     */
    public static final String NODE = "**NODE**";

    /**
     * Кеш по классам: {@link java.lang.reflect.Field}-ы с {@link XmlField}, сгруппированные
     * по значению {@link melvavik.annotations.XmlField#nodeName()}.
     */
    private static Map<Class<? extends XMLObject>, Map<String, Collection<XMLFieldWrapper>>> _fieldMap = new HashMap<>();
    /**
     * Кеш по классам: поля, помеченные {@link XmlField#loadFirst()}.
     */
    private static Map<Class<? extends XMLObject>, Collection<XMLFieldWrapper>> _requireFirst = new HashMap<>();
    /**
     * Имя для ноды.
     */
    protected String _NodeName;
    /**
     * Коллбэк, вызываемый при загрузке данных.
     */
    private LoadCallback _callback;
    /**
     * Нода, загружаемая в данный момент; после загрузки сбрасывается.
     */
    private Node _elementNode;
    /**
     * Загружена нода или нет.
     */
    private boolean _loaded;

    /**
     * Вызывается после загрузки объекта; предназначен для переопределения.
     */
    protected void onLoad() {
    }

    /**
     * Вызывается при загрузке для самой ноды и для каждой её дочерней ноды.
     * @param node обрабатываемая нода
     */
    protected void readNode(Node node) {
    }

    /**
     * Метод для построения {@link #_fieldMap} и {@link #_requireFirst} для текущего класса.
     */
    private void buildFieldList() {
        // Field metadata is computed once per concrete class and cached statically. The cache is
        // not synchronized, so the first load of each class should not run concurrently.
        Map<String, Collection<XMLFieldWrapper>> nodes = _fieldMap.get(getClass());
        if (nodes == null) {
            Collection<XMLFieldWrapper> collection = _requireFirst.get(getClass());
            Map<String, Collection<XMLFieldWrapper>> newNodes = new HashMap<>();
            // The maps are put into the cache before they are filled. If an exception cuts the
            // build short, the partial lists stay cached until recycle().
            _fieldMap.put(getClass(), newNodes);
            Collection<XMLFieldWrapper> requireFirst = new ArrayList<>();
            _requireFirst.put(getClass(), requireFirst);
            // The walk goes from the subclass up to, but not including, XMLObject, so annotated
            // fields in every intermediate superclass are also bound.
            for (Class<?> cl = getClass(); cl != XMLObject.class; cl = cl.getSuperclass()) {
                for (Field f : cl.getDeclaredFields()) {
                    try {
                        if (f.isAnnotationPresent(XmlField.class)) {
                            f.setAccessible(true); // allow public and non-public set
                            String nodeName = f.getAnnotation(XmlField.class).nodeName();
                            if (nodeName.isEmpty())
                                nodeName = NODE;
                            Collection<XMLFieldWrapper> fields = newNodes.get(nodeName);
                            if (fields == null) {
                                fields = new ArrayList<>();
                                newNodes.put(nodeName, fields);
                            }
                            // The setter is looked up on the class of the first instance, which is
                            // the same class as the cache key, so sharing the wrapper stays
                            // consistent.
                            XMLFieldWrapper wrapper = new XMLFieldWrapper(f, this);
                            if (f.getAnnotation(XmlField.class).loadFirst())
                                requireFirst.add(wrapper);
                            fields.add(wrapper);
                        }
                    } catch (Exception e) {
                        System.err.println("Error while building field list for " + cl.getName() + ":");
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Загрузка объекта из ноды. В конце вызывается {@link #onLoadImpl()}.
     * @param node нода, переданная для обработки
     */
    public void load(Node node) {
        _NodeName = node.getNodeName();
        buildFieldList();
        _elementNode = node;
        Map<String, Collection<XMLFieldWrapper>> nodes = _fieldMap.get(getClass());
        Collection<XMLFieldWrapper> requireFirst = _requireFirst.get(getClass());
        // поля, привязанные к самой ноде
        {
            // Fields bound to the node itself are set before readNode and the callback run, so
            // both can see them.
            Collection<XMLFieldWrapper> fields = nodes.get(NODE);
            if (fields != null)
                for (XMLFieldWrapper f : fields)
                    f.set(node, this);
        }
        readNode(node);
        if (_callback != null) {
            _callback.onLoad(this);
        }

        // информация, которую нужно обработать первой, до основного разбора
        if (!requireFirst.isEmpty()) {
            for (XMLFieldWrapper w : requireFirst)
                if (NODE.equals(w._node))
                    w.set(node, this);
            // If several children share a name, each one sets the field again, so the last
            // occurrence wins.
            for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
                for (XMLFieldWrapper w : requireFirst)
                    if (n.getNodeName().equals(w._node))
                        w.set(n, this);
        }

        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            Collection<XMLFieldWrapper> fields = nodes.get(n.getNodeName());
            if (fields != null) {
                for (XMLFieldWrapper f : fields) {
                    // уже считали
                    if (!requireFirst.contains(f))
                        f.set(n, this);
                }
            }
            readNode(n);
        }
        _loaded = true;
        // The node reference is cleared, so getElementNode returns non-null only while load is
        // running.
        _elementNode = null;
        onLoadImpl();
    }

    /**
     * Вызывается в конце {@link #load(org.w3c.dom.Node)}; по умолчанию вызывает {@link #onLoad()}.
     */
    protected void onLoadImpl() {
        onLoad();
    }

    public boolean isLoaded() {
        return _loaded;
    }

    public void setCallBack(LoadCallback callback) {
        _callback = callback;
    }

    /**
     * This clears the cache for all classes; it must be called after classes are reloaded, so that
     * stale Field and Method objects are not kept.
     */
    public static void recycle() {
        _fieldMap.clear();
        _requireFirst.clear();
    }

    public Node getElementNode() { return _elementNode; }

    protected void setNodeName(String node) {
        _NodeName = node;
    }

    /**
     * Запись дополнительного содержимого объекта.
     * @param writer поток записи
     */
    protected void innerStore(XMLStreamWriter writer) {

    }

    /**
     * Записывает объект в XML-поток.
     * @param writer поток записи
     */
    public void store(XMLStreamWriter writer) {
        buildFieldList();
        Map<String, Collection<XMLFieldWrapper>> nodes = _fieldMap.get(getClass());
        Collection<XMLFieldWrapper> fields = nodes.get(NODE);
        try {
            writer.writeStartElement(_NodeName);
            Object cdataValue = null;
            if (fields != null) {
                for (XMLFieldWrapper w : fields) {
                    try {
                        w._f.setAccessible(true);
                        Object v = w._f.get(this);
                        if (v != null) {
                            if (w._f.getType().isArray()) {
                                String s = "";
                                for (int i = 0; i < Array.getLength(v); i++)
                                    s += (s.isEmpty() ? "" : ",") + Array.get(v, i).toString();
                                v = s;
                            }
                            if (w._prop.isEmpty())
                                cdataValue = v;
                            else
                                writer.writeAttribute(w._prop, v.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // All attribute-style fields that share a child node name are grouped into one child
            // element. Nested XMLObject fields instead write their own element under that name.
            for (String node : nodes.keySet()) {
                if (!NODE.equals(node)) {
                    boolean docStarted = false;
                    Object text = null;
                    for (XMLFieldWrapper w : nodes.get(node)) {
                        try {
                            Object v = w._f.get(this);
                            if (v != null) {
                                if (v instanceof XMLObject) {
                                    ((XMLObject) v).setNodeName(node);
                                    ((XMLObject) v).store(writer);
                                } else {
                                    if (!docStarted) {
                                        writer.writeStartElement(node);
                                        docStarted = true;
                                    }
                                    if (w._f.getType().isArray()) {
                                        String s = "";
                                        // Array elements are joined with commas; for example
                                        // {1,2,3} is written as "1,2,3". A null element throws,
                                        // and that field is skipped.
                                        for (int i = 0; i < Array.getLength(v); i++)
                                            s += (s.isEmpty() ? "" : ",") + Array.get(v, i).toString();
                                        v = s;
                                    }
                                    // A field without a property name is the child node's text,
                                    // written after the attributes.
                                    if (w._prop.isEmpty())
                                        text = v;
                                    else
                                        writer.writeAttribute(w._prop, v.toString());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (text != null)
                        writer.writeCharacters(text.toString());
                    if (docStarted)
                        writer.writeEndElement();
                }
            }
            innerStore(writer);
            // CDATA is written after the child elements, so the text comes last inside the
            // element.
            if (cdataValue != null)
                writer.writeCData(cdataValue.toString());
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stream errors are silently ignored; a failure leaves a partial document.
     */
    public void store(OutputStream stream) {
        try {
            XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(stream);
            w.writeStartDocument();
            store(w);
            w.writeEndDocument();
            w.close();
        } catch (XMLStreamException e) {
        }
    }

    /**
     * Обёртка над полем с аннотацией {@link melvavik.annotations.XmlField}.
     */
    private static class XMLFieldWrapper {
        /**
         * Обёрнутое поле.
         */
        private Field _f;

        /**
         * Имя атрибута, из которого берётся значение; пустое - берётся текст ноды.
         */
        private String _prop;

        /**
         * Имя ноды, к которой привязано поле, или {@link #NODE}.
         */
        private String _node;

        /**
         * Метод класса, через который устанавливается значение поля.
         * Возможно <code>static</code>.
         */
        private Method _setter;

        /**
         * Создаётся обёрнутое поле.
         * @param f поле
         * @param owner объект, в классе которого ищется метод установки значения.
         */
        public XMLFieldWrapper(Field f, XMLObject owner) {
            _f = f;
            XmlField info = f.getAnnotation(XmlField.class);
            _prop = info.propertyName();
            _node = info.nodeName();
            if (_node.isEmpty())
                _node = NODE; // поле XmlField, у которого node не указан напрямую
            if (!info.set().isEmpty()) {
                _setter = JarUtils.getMethod(owner.getClass(), info.set());
                if (_setter != null)
                    _setter.setAccessible(true);
                else
                    System.err.println("Can't find method " + info.set() + " for field " + f.getName() + " in " + owner.getClass().getName());
            }
        }

        /**
         * Устанавливает значение поля из ноды.
         * <ol>
         * <li>Если поле содержит XMLObject или XMLCollector - загружает его из ноды;</li>
         * <li>Берёт значение из атрибута {@link #_prop} или текст ноды;</li>
         * <li>Если есть setter - значение (или сама нода) передаётся в него;</li>
         * <li>Иначе - загрузка в {@link JSONObject} или преобразование типа.</li>
         * </ol>
         * @param node рассматриваемая нода
         * @param obj объект, в который устанавливается значение
         * */
        public void set(Node node, XMLObject obj) {
            try {
                // An already-created nested object decides the branch: it loads itself from the
                // node instead of being replaced.
                Object o = _f.get(obj);
                // если _f принадлежит самому XMLObject, то происходит разбор поддерева
                if (o instanceof XMLObject)
                    ((XMLObject) o).load(node);
                else if (o instanceof XMLCollector)
                    ((XMLCollector) o).load(node);
                else {
                    // если значение прямое - беру само содержимое, если не то, на что указывает property
                    Object textContent = node.getTextContent();
                    if (!_prop.isEmpty()) {
                        Node prop = node.getAttributes().getNamedItem(_prop);
                        if (prop != null)
                            textContent = prop.getNodeValue();
                        else
                            return; // атрибута нет в файле, поле не трогаем
                    }
                    if (_setter != null) {
                        // A setter whose first parameter type is Node receives the node itself
                        // instead of its text.
                        if (_setter.getParameterTypes()[0] == Node.class) // setter принимает саму ноду
                            textContent = node;
                        // Empty text never reaches the setter or transformer, so empty values keep
                        // the defaults.
                        if (textContent != null && !textContent.toString().isEmpty()) {
                            Object value;
                            if (Modifier.isStatic(_setter.getModifiers()))
                                value = _setter.invoke(null, textContent);
                            else
                                value = _setter.invoke(obj, textContent);
                            // A null returned by the setter leaves the field unchanged; a void
                            // setter also returns null, so it must assign the field itself.
                            if (value != null)
                                _f.set(obj, value);
                        }
                    } else {
                        if (textContent != null && !textContent.toString().isEmpty()) {
                            if (o instanceof JSONObject)
                                JSONObject.load(o, textContent.toString());
                            else {
                                PropertyTransformer<?> t = TransformFactory.getTransformer(_f);
                                if (t == null)
                                    throw new Exception("Transformer for type " + _f.getType().getName() + " does not exists");
                                try {
                                    // A value that cannot be converted is reported and the field
                                    // keeps its previous value.
                                    _f.set(obj, t.transform(textContent.toString(), _f, obj));
                                } catch (TransformationException e) {
                                    System.err.println("Error setting field " + _f.getName() + " in "
                                            + obj.getClass().getSimpleName() + ": "
                                            + "Incorrect value \"" + textContent + "\" for type " + _f.getType());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("Error setting field " + _f.getName() + " in " + obj.getClass().getSimpleName() + ":");
                e.printStackTrace();
            }
        }
    }

    /**
     * Коллбэк, вызываемый при загрузке объекта после обработки самой ноды.
     */
    public interface LoadCallback {
        void onLoad(XMLObject obj);
    }
}
