/*
 * Uploads a solution package or a solution plugin package to the app market over HTTP, and can
 * publish it in the same request. The two public methods differ only in the path segment they pass
 * to one shared upload routine. That routine reads the market base address from a JVM system
 * property on every call, streams the file as the request body, and turns any reply other than 200
 * into an ERPException.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 应用市场：上传方案与方案插件（上架即上传后发布销售），地址为设置dravedor.appmarket.url
 */
public class AppMarketServiceImpl {

	public static final String APP_MARKET_URL = "dravedor.appmarket.url";

	/**
	 * 上传方案(.app)，publish为true时同时上架
	 */
	public void uploadSolution(File solutionFile, boolean publish) throws IOException {
		upload("solution", solutionFile, publish);
	}

	/**
	 * 上传方案插件(.plugin)，publish为true时同时上架
	 */
	public void uploadSolutionPlugin(File solutionPluginFile, boolean publish) throws IOException {
		upload("plugin", solutionPluginFile, publish);
	}

	/**
	 * POST <应用市场地址>/<kind>?name=<文件名>&publish=<是否上架>，请求体为文件内容；非200时抛出应用市场返回的信息
	 */
	private void upload(String kind, File file, boolean publish) throws IOException {
		String marketUrl = System.getProperty(APP_MARKET_URL);
		// The property is read on every call, so it can be set after startup. ERPException leaves
		// this method without a throws clause of its own, so it is unchecked.
		if (marketUrl == null || marketUrl.trim().isEmpty()) {
			throw new ERPException("未设置应用市场地址：-D" + APP_MARKET_URL + "=...");
		}
		// Trailing slashes on the base are removed so no empty path segment appears. For example,
		// base "<m>//", kind "plugin", file "a b.plugin" and publish true give
		// "<m>/plugin?name=a+b.plugin&publish=true".
		URL url = new URL(String.format("%s/%s?name=%s&publish=%s", marketUrl.replaceAll("/+$", ""), kind,
				URLEncoder.encode(file.getName(), "UTF-8"), publish));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			try (OutputStream out = connection.getOutputStream()) {
				Files.copy(file.toPath(), out);
			}
			// Reading the status completes the exchange. Any code but 200, including other 2xx
			// codes, is treated as a rejection.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				InputStream error = connection.getErrorStream();
				// The error stream can be null when the server sends no body. In that case the
				// message falls back to one that carries the status code.
				String message = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
				throw new ERPException(message.isEmpty() ? "应用市场拒绝：HTTP " + connection.getResponseCode() : message);
			}
		} finally {
			connection.disconnect();
		}
	}
}
