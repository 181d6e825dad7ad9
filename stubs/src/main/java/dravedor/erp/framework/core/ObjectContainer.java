/*
 * Stand-in for the Dravedor ERP framework's object container (no registry serves the maker's framework).
 * One instance per class, created with its public no-argument constructor on first use.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ObjectContainer {

	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	private ObjectContainer() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type) {
		return (T) instances.computeIfAbsent(type, key -> {
			try {
				return key.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("无法创建实例：" + key.getName(), e);
			}
		});
	}
}
