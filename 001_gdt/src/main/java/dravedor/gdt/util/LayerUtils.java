/*
 * Answers whether one layer sits above or below another in the layer chain resolved from
 * <baseDir>/layers. Both public checks share one comparison, which resolves the chain again on
 * every call, finds the position of each name and compares the two positions. Unknown names yield
 * false, and so do the solution layers unless they are allowed.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * 按ERP安装目录的层链比较层的高低
 */
public class LayerUtils {

	/** 方案层：层链最上面的 app、plg、ext */
	private static final List<String> SOLUTION_LAYERS = Arrays.asList("app", "plg", "ext");

	/**
	 * layer 是否在 baseLayer 之上
	 * @param includeSolutionLayer 为 false 时 app/plg/ext 不参与比较（返回false）
	 * @param includeSelf 同一层是否算在内
	 */
	public static boolean isUpperLayer(String baseLayer, String layer, boolean includeSolutionLayer, boolean includeSelf) {
		return compare(baseLayer, layer, includeSolutionLayer, includeSelf, 1);
	}

	/**
	 * layer 是否在 baseLayer 之下
	 * @param includeSolutionLayer 为 false 时 app/plg/ext 不参与比较（返回false）
	 * @param includeSelf 同一层是否算在内
	 */
	public static boolean isLowerLayer(String baseLayer, String layer, boolean includeSolutionLayer, boolean includeSelf) {
		return compare(baseLayer, layer, includeSolutionLayer, includeSelf, -1);
	}

	// 层链中 layer 相对 baseLayer 的方向（1 在上，-1 在下），层不在层链中时返回false
	private static boolean compare(String baseLayer, String layer, boolean includeSolutionLayer, boolean includeSelf, int direction) {
		// This returns before the chain is read: with includeSolutionLayer false, either name
		// being app, plg or ext gives false for both checks.
		if (!includeSolutionLayer && (SOLUTION_LAYERS.contains(baseLayer) || SOLUTION_LAYERS.contains(layer))) {
			return false;
		}
		int baseIndex = -1;
		int index = -1;
		List<LayerDefination> layers;
		try {
			layers = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(new File(FrameworkEnvironment.getBaseDir(), "layers").getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException("解析层链错误", e);
		}
		// The loop has no break, so if a name occurs more than once, its last position wins.
		for (int i = 0; i < layers.size(); i++) {
			if (layers.get(i).getLayerName().equals(baseLayer)) {
				baseIndex = i;
			}
			if (layers.get(i).getLayerName().equals(layer)) {
				index = i;
			}
		}
		if (baseIndex == -1 || index == -1) {
			return false;
		}
		// 层链顶层在前，下标越小层越高
		return index == baseIndex ? includeSelf : Integer.signum(baseIndex - index) == direction;
	}
}
