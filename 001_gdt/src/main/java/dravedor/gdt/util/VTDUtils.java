/*
 * Provides static helpers over VTD-XML: parse a file into a navigator, move the cursor by XPath or
 * by child name, read attributes, escape text, and dump the current element as a UTF-8 string. The
 * navigator helpers act on the cursor's current element, and only the two move helpers change
 * which element that is, so callers position the cursor first.
 */
package dravedor.gdt.util;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * VTD-XML 工具
 */
public class VTDUtils {

	/** 解析XML文件（不处理命名空间） */
	public static VTDNav parseXML(Path path) throws IOException, VTDException {
		VTDGen gen = new VTDGen();
		// The whole file is read into memory, and VTD then indexes that byte array.
		gen.setDoc(Files.readAllBytes(path));
		gen.parse(false);
		return gen.getNav();
	}

	/** 以当前元素为上下文按XPath移到第一个匹配的元素，找不到返回false */
	public static boolean toXPathElement(VTDNav vn, String xpath) throws VTDException {
		AutoPilot ap = new AutoPilot(vn);
		ap.selectXPath(xpath);
		// evalXPath moves the cursor to the first match, which lets callers read from it
		// afterwards. Only the first match is used.
		return ap.evalXPath() != -1;
	}

	/** 移到第一个名为name的子元素，找不到返回false */
	public static boolean toFirstChildElement(VTDNav vn, String name) throws NavException {
		return vn.toElement(VTDNav.FIRST_CHILD, name);
	}

	/** 当前元素的属性值，没有该属性时返回null */
	public static String getAttributeValue(VTDNav vn, String name) throws NavException {
		int index = vn.getAttrVal(name);
		// getAttrVal gives the index of the value token, or -1 when the attribute is absent.
		return index == -1 ? null : vn.toString(index);
	}

	public static boolean hasAttribute(VTDNav vn, String name) throws NavException {
		return vn.hasAttr(name);
	}

	/** 当前元素的全部属性 */
	public static Map<String, String> getAttributes(VTDNav vn) throws PilotException, NavException {
		Map<String, String> attributes = new LinkedHashMap<>();
		AutoPilot ap = new AutoPilot(vn);
		ap.selectAttr("*");
		int index;
		while ((index = ap.iterateAttr()) != -1) {
			// Each attribute's name token is followed by its value token, hence index + 1. The
			// LinkedHashMap keeps the attributes in source order.
			attributes.put(vn.toString(index), vn.toString(index + 1));
		}
		return attributes;
	}

	/** 转义XML特殊字符 */
	public static String escapeChar(String text) {
		// & is replaced first, because otherwise the entities added by the later replacements
		// would be escaped again. For example, a<"b" becomes a&lt;&quot;b&quot;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** 当前元素的XML段 */
	public static String dumpFragment(VTDNav vn) throws NavException, IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		vn.dumpFragment(os);
		// The bytes are always decoded as UTF-8.
		return new String(os.toByteArray(), StandardCharsets.UTF_8);
	}
}
