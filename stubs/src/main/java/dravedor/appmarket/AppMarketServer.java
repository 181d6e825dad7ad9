/*
 * Stand-in for the Dravedor app market server (应用市场), which cannot be had here; no billing or licence role.
 * POST /solution?name=<x>.app&publish=<true|false> and POST /plugin?name=<x>.plugin&publish=<true|false>,
 * the body being the file: stores it as <storage>/<solution|plugin>/<name> and records in <storage>/market.properties
 * "<solution|plugin>/<name>=<publish>" (true: put on sale). Answers 200 上传成功, or 400 with the reason.
 * Start: java -cp <stubs jar> dravedor.appmarket.AppMarketServer <port> <storage dir>
 */
package dravedor.appmarket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AppMarketServer {

	private final HttpServer server;

	private final File storageDir;

	public AppMarketServer(int port, File storageDir) throws IOException {
		this.storageDir = storageDir;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/solution", exchange -> receive(exchange, "solution", ".app"));
		server.createContext("/plugin", exchange -> receive(exchange, "plugin", ".plugin"));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void receive(HttpExchange exchange, String kind, String suffix) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
		String name = new File(params.getOrDefault("name", "")).getName();
		byte[] content = exchange.getRequestBody().readAllBytes();
		if (!name.endsWith(suffix)) {
			answer(exchange, 400, String.format("文件类型错误：%s不是%s文件", name, suffix));
		} else if (content.length == 0) {
			answer(exchange, 400, String.format("上传的文件%s为空", name));
		} else {
			File file = new File(storageDir, kind + "/" + name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content);
			File recordFile = new File(storageDir, "market.properties");
			Properties record = new Properties();
			if (recordFile.exists()) {
				try (FileReader reader = new FileReader(recordFile, StandardCharsets.UTF_8)) {
					record.load(reader);
				}
			}
			record.setProperty(kind + "/" + name, String.valueOf(Boolean.parseBoolean(params.get("publish"))));
			try (FileWriter writer = new FileWriter(recordFile, StandardCharsets.UTF_8)) {
				record.store(writer, null);
			}
			answer(exchange, 200, "上传成功");
		}
	}

	private static void answer(HttpExchange exchange, int status, String message) throws IOException {
		byte[] body = message.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * 启动：端口 存储目录
	 */
	public static void main(String[] args) throws IOException {
		AppMarketServer server = new AppMarketServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("应用市场(替身)已启动：http://127.0.0.1:" + server.getPort() + "  存储目录：" + args[1]);
	}
}
