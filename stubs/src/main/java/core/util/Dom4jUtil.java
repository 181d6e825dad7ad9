/*
 * Stand-in for the Dravedor ERP framework's dom4j utilities: reads an XML file (external entities are not resolved)
 * and writes a document back, UTF-8 and indented.
 */
package core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class Dom4jUtil {

	/** 读取XML文件 */
	public static Document loadDocument(File file) throws DocumentException, IOException {
		return loadDocument(FileUtils.readFileToByteArray(file));
	}

	/** 读取XML流（不关闭流） */
	public static Document loadDocument(InputStream inputStream) throws DocumentException, IOException {
		return loadDocument(IOUtils.toByteArray(inputStream));
	}

	private static Document loadDocument(byte[] content) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (org.xml.sax.SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new ByteArrayInputStream(content));
	}

	/** 保存XML文件 */
	public static void saveDocument(String path, Document document) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		try (OutputStream outputStream = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(outputStream, format);
			writer.write(document);
			writer.flush();
		}
	}
}
