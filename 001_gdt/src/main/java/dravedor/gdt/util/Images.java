/*
 * Caches SWT images loaded from the /icons resources in a static concurrent map keyed by relative
 * path, so each image is built once and then shared.
 */
package dravedor.gdt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Images {

	private static Logger log = Logger.getLogger(Images.class);

	private static Map<String, Image> images = new ConcurrentHashMap<>();

	/**
	 * 加载插件中的图片，路径相对于插件的icons目录
	 */
	public static Image loadImage(String path) {
		// A leading slash is dropped so that "/a.png" and "a.png" share one entry.
		String name = path.startsWith("/") ? path.substring(1) : path;
		// ConcurrentHashMap stores nothing when the function returns null, so a missing or
		// unreadable image comes back as null and is tried again on the next call.
		return images.computeIfAbsent(name, key -> {
			try (InputStream inputStream = Images.class.getResourceAsStream("/icons/" + key)) {
				return inputStream == null ? null : new Image(Display.getDefault(), inputStream);
			} catch (IOException e) {
				log.warn("加载图片错误：" + key, e);
				return null;
			}
		});
	}
}
