package melvavik.data.xml.base;

import melvavik.data.Pair;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Класс для загрузки объектов, находящихся в списке. Позволяет добавлять объекты как самостоятельных классов,
 * так и анонимные внутренние реализации объектов.
 */
public abstract class XMLList extends XMLObject {

    /**
     * Контейнер для хранения данных об элементах, которые могут встречаться в списке.
     * В качестве ключа выступает строка, обозначающая узел дочерней ноды. В качестве значения -
     * класс, который будет создан при чтении узла.
     */
    private Map<String, Class<? extends XMLObject>> _itemNames = new HashMap<>();

    /**
     * Обработчик для нод, начинающихся с <code>xml:</code>.
     * @param node нода для парсинга
     */
    protected void parseSpecial(Node node) {
    }

    /**
     * Fields of the list node itself are loaded first, then every child becomes an item or a
     * special tag, in document order.
     */
    @Override
    public void load(Node node) {
        super.load(node);
        for (Node d = node.getFirstChild(); d != null; d = d.getNextSibling()) {
            // Any child named with the "xml:" prefix goes to parseSpecial and never becomes an
            // item.
            if (d.getNodeName().startsWith("xml:")) {
                // специальный тэг для парсящей программы
                parseSpecial(d);
            } else {
                XMLObject obj = createElement(d.getNodeName(), d.getAttributes());
                // A null result means the node is ignored. Text and comment children also reach
                // this point and are usually dropped this way.
                if (obj != null) {
                    obj.load(d);
                    addObject(obj);
                }
            }
        }
        // onLoad runs here after all items are added. super.load has already run onLoadImpl, which
        // is overridden empty below, so onLoad is not run twice.
        onLoad();
    }

    /**
     * Создаёт объект по текущему узлу имени nodeName. Для создания <i>обычных</i> элементов по заданным именам
     * используется метод {@link #addItemNames(melvavik.data.xml.base.XMLList.XMLListItem...)}, а
     * для <i>специальных</i> (что-то, что зависит от нескольки тэгов разом, или от абстрактного класса) объектов
     * вызывается метод {@link #createNew(String, org.w3c.dom.NamedNodeMap)}.
     * @param nodeName имя ноды у текущего элемента
     * @param attr список атрибутов у ноды
     * @return новый элемент списка или null
     */
    private XMLObject createElement(String nodeName, NamedNodeMap attr) {
        // A registered class takes priority over createNew. If creating the instance fails, the
        // code still falls back to createNew for the same node.
        if (_itemNames.containsKey(nodeName)) {
            try {
                // This needs a public no-argument constructor; anonymous or non-static inner
                // classes fail here.
                return _itemNames.get(nodeName).newInstance();
            } catch (Exception e) {
                System.err.println("Error while creating node " + nodeName);
                e.printStackTrace();
            }
        }
        return createNew(nodeName, attr);
    }

    /**
     * Добавляет список {@link XMLListItem}'ов в контейнер.
     * @param names новые элементы для контейнера
     */
    public void addItemNames(XMLListItem... names) {
        for (XMLListItem i : names) {
            // A repeated node name replaces the earlier class for that name.
            _itemNames.put(i.getKey(), i.getValue());
        }
    }

    /**
     * This is left empty so that onLoad is called only once, at the end of load, after the
     * children have been handled.
     */
    @Override
    protected void onLoadImpl() {
    }

    /**
     * После того, как объект был создан каким-либо образом (посредством {@link #createElement(java.lang.String, org.w3c.dom.NamedNodeMap)}
     * или же {@link #createNew(java.lang.String, org.w3c.dom.NamedNodeMap)}), производится его добавление в список.
     * Этот метод должен быть переопределён в дочернем классе для корректной работы.
     * @param obj загруженный объект
     */
    public abstract void addObject(XMLObject obj);

    /**
     * Вызывается, если для узла nodeName не задан класс через
     * {@link #addItemNames(melvavik.data.xml.base.XMLList.XMLListItem...)}; получает и список атрибутов
     * дочернего узла.
     * @param nodeName название ноды узла
     * @param attr список атрибутов
     * @return объект, который описывает текущий узел, или null
     */
    protected abstract XMLObject createNew(String nodeName, NamedNodeMap attr);

    /**
     * Пара из имени узла и класса элемента, создаваемого для этого узла.
     */
    public static class XMLListItem extends Pair<String, Class<? extends XMLObject>> {

        public XMLListItem(String first, Class<? extends XMLObject> second) {
            super(first, second);
        }
    }
}
