/*
 * Collects table-name regular expressions to skip when reading a database, in the order added and
 * with duplicates kept.
 */
package info.dravedor.got.database;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库配置
 */
public class DatabaseConfigImpl {

    /** 读取数据库时忽略的表名正则 */
    private final List<String> ignoreReaderRegexs = new ArrayList<>();

    public void addIgnoreReaderRegex(String ignoreReaderRegex) {
        this.ignoreReaderRegexs.add(ignoreReaderRegex);
    }

}
