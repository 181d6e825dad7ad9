/*
 * Stand-in for the Dravedor ERP framework's layer resolver: reads every layer folder under a layers root and
 * orders them into the layer chain, top layer first, following each layer's lowerLayer down to
 * Dravedor_ERP_No_More_Layer. A layer outside the chain whose lower layer is in it (a newly deployed layer)
 * is put directly above its lower layer.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LayerResolver {

	public List<LayerDefination> resolveLayers(String layersRootDir) throws IOException {
		File[] dirs = new File(layersRootDir).listFiles(File::isDirectory);
		if (dirs == null) {
			throw new IOException("层目录不存在：" + layersRootDir);
		}
		Map<String, LayerDefination> layers = new TreeMap<>();
		for (File dir : dirs) {
			LayerDefination layer = LayerDefination.load(dir);
			if (layer != null) {
				layers.put(layer.getLayerName(), layer);
			}
		}
		List<LayerDefination> chain = new ArrayList<>();
		IOException error = null;
		for (LayerDefination top : layers.values()) {
			if (layers.values().stream().noneMatch(layer -> top.getLayerName().equals(layer.getLowerLayer()))) {
				try {
					List<LayerDefination> topChain = walk(layers, top);
					if (topChain.size() > chain.size()) {
						chain = topChain;
					}
				} catch (IOException e) {
					error = e;
				}
			}
		}
		if (chain.isEmpty() && error != null) {
			throw error;
		}
		boolean inserted = !chain.isEmpty();
		while (inserted) {
			inserted = false;
			for (LayerDefination layer : layers.values()) {
				int lowerIndex = indexOf(chain, layer.getLowerLayer());
				if (indexOf(chain, layer.getLayerName()) == -1 && lowerIndex != -1) {
					chain.add(lowerIndex, layer);
					inserted = true;
				}
			}
		}
		return chain;
	}

	private static List<LayerDefination> walk(Map<String, LayerDefination> layers, LayerDefination top)
			throws IOException {
		List<LayerDefination> chain = new ArrayList<>();
		LayerDefination layer = top;
		while (true) {
			if (chain.contains(layer)) {
				throw new IOException(String.format("层链中存在循环：%s层", layer.getLayerName()));
			}
			chain.add(layer);
			String lowerLayer = layer.getLowerLayer();
			if (LayerDefination.NO_MORE_LAYER.equals(lowerLayer)) {
				return chain;
			}
			layer = layers.get(lowerLayer);
			if (layer == null) {
				throw new IOException(String.format("%s层的下层%s不存在", chain.get(chain.size() - 1).getLayerName(), lowerLayer));
			}
		}
	}

	private static int indexOf(List<LayerDefination> chain, String layerName) {
		for (int i = 0; i < chain.size(); i++) {
			if (chain.get(i).getLayerName().equals(layerName)) {
				return i;
			}
		}
		return -1;
	}
}
