/*
 * Adds two things to the commons-io file utilities: a listing that tolerates absent directories,
 * and XML loading through dom4j.
 */
package info.dravedor.got.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 文件工具:commons-io 的 FileUtils,加上读取XML文件
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * 列出目录下的文件;目录不存在时为空(模型可以没有 enums 等目录)
     */
    public static Collection<File> listFiles(File directory, String[] extensions, boolean recursive) {
        // This static method hides the inherited one, so a missing path or a plain file yields a
        // new empty list.
        if (!directory.isDirectory()) {
            return new ArrayList<>();
        }
        return org.apache.commons.io.FileUtils.listFiles(directory, extensions, recursive);
    }

    /**
     * 读取XML文件
     */
    public static Document readFileToDocument(File file) {
        try {
            return new SAXReader().read(file);
        } catch (DocumentException e) {
            // The checked parse error becomes an unchecked one, keeping the original as its cause.
            throw new RuntimeException(String.format("读取XML文件【%s】失败", file.getAbsolutePath()), e);
        }
    }

}
