package melvavik.data.xml.base;

import melvavik.annotations.XmlFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Класс для работы с файлом, содержащим xml, в котором может быть несколько XMLObject'ов.
 */
public abstract class XMLFile extends XMLList implements ErrorHandler {

    /**
     * One factory is shared by every instance, so the settings made in the static block apply to
     * all parsing done through this class.
     */
    private static DocumentBuilderFactory _factory = DocumentBuilderFactory.newInstance();
    private File _file;
    /**
     * Начальный узел, с которого идёт считывание данных.
     * По умолчанию - "list".
     */
    private String _root = "list";

    static {
        _factory.setValidating(false);
        _factory.setIgnoringComments(true);
        // внешние сущности и внешние DTD не загружаются
        try {
            _factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // If a feature is not supported, the stack trace is printed and the factory keeps
            // whatever features were already set; class loading still continues.
            _factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    public XMLFile() {
    }

    /**
     * Конструктор, устанавливающий начальный узел.
     * @param root начальный узел
     */
    public XMLFile(String root) {
        // The root is also written as the node name, so that store() writes this element under the
        // same tag that parse looks for.
        _root = root;
        setNodeName(_root);
    }

    /**
     * Запускает процедуру парсинга для файла, указанного в аннотации {@link melvavik.annotations.XmlFile}.
     */
    public void parse() {
        // A class without the annotation does nothing here and reports no error.
        if (getClass().isAnnotationPresent(XmlFile.class)) {
            XmlFile dataFileInfo = getClass().getAnnotation(XmlFile.class);
            parseFile(dataFileInfo.fileName());
        }
    }

    /**
     * Запускает процедуру парсинга для файла с именем fileName.
     * @param fileName имя файла для парсинга
     */
    public void parseFile(String fileName) {
        parseFile(new File(fileName));
    }

    /**
     * Запускает процедуру парсинга для файла file.
     * @param file файл для парсинга
     */
    public void parseFile(File file) {
        // The current file is saved and put back in finally, because an xml:include calls this
        // method again while the outer parse is running. Without that, relative includes after the
        // nested one would resolve against the wrong directory.
        File previous = _file;
        _file = file;
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream stream = new FileInputStream(file)) {
            parseStream(stream);
        } catch (IOException e) {
            System.err.println("Error parsing: ");
            e.printStackTrace();
        } finally {
            _file = previous;
        }
    }

    /**
     * Запускает процедуру парсинга для потока.
     * @param stream поток для парсинга
     */
    public void parseStream(InputStream stream) {
        try {
            DocumentBuilder db = _factory.newDocumentBuilder();
            Document doc = db.parse(stream);
            // Only the top-level siblings are scanned, and only the first node whose name equals
            // the root is loaded. If no node matches, nothing is loaded and nothing is reported.
            for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeName().equals(_root)) {
                    load(n);
                    return;
                }
            }

        } catch (Exception e) {
            System.err.println("Error parsing: ");
            e.printStackTrace();
        }
    }

    @Override
    protected void parseSpecial(Node node) {
        // The include path is resolved against the directory of the file being parsed. When the
        // data came through parseStream alone, _file is null and the path is taken as it is.
        if (node.getNodeName().equals("xml:include")) {
            // присоединение другого файла
            if (node.hasAttributes() && node.getAttributes().getNamedItem("file") != null) {
                // The included file is parsed by this same object, so its items are added to this
                // list.
                parseFile(new File(_file == null ? null : _file.getParentFile(), node.getAttributes().getNamedItem("file").getNodeValue()));
            }
        }
    }

    @Override
    public void warning(SAXParseException exception) throws SAXException {
        // These handlers only print, and no builder is given this object as its handler here.
        exception.printStackTrace();
    }

    @Override
    public void error(SAXParseException exception) throws SAXException {
        exception.printStackTrace();
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException {
        exception.printStackTrace();
    }
}
