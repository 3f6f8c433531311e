/*
 * Stand-in for the shop's servers, which can't be had here: a small HTTP server that serves the
 * catalogue in catalogue.json (pages of site definitions, product details, prices and swatch
 * images) and takes wish-list syncs and free-sample orders. Tests and the start run it on
 * 127.0.0.1:80; stubs/hosts points the shop's host names there.
 */
package shop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class ShopServer {

	private static final String PRODUCT_SERVICE = "/GCCMobileServices/MobileProductService.svc/json/";
	private static final String GATEWAY = "/SiteGateway.Web";
	private static ShopServer instance;

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode catalogue;
	private final Map<Integer, JsonNode> products = new LinkedHashMap<Integer, JsonNode>();
	/** The login each email registered with, and the wish-list items last synced for it. */
	public final Map<String, String> logins = new HashMap<String, String>();
	public final Map<String, JsonNode> wishlists = new HashMap<String, JsonNode>();
	/** Each order placed, by its id. */
	public final Map<String, JsonNode> orders = new LinkedHashMap<String, JsonNode>();

	/** The server running in this JVM, started on first use. */
	public static synchronized ShopServer start() throws IOException {
		if (instance == null)
			instance = new ShopServer(new File("stubs/server/shop/catalogue.json"), 80);
		return instance;
	}

	private ShopServer(File catalogueFile, int port) throws IOException {
		catalogue = mapper.readTree(catalogueFile);
		for (JsonNode product : catalogue.get("products"))
			products.put(product.get("id").asInt(), product);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public int productCount() {
		return products.size();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (path.startsWith(PRODUCT_SERVICE)) {
			String call = path.substring(PRODUCT_SERVICE.length());
			if (call.equals("sitedefinitions"))
				sendQuoted(exchange, siteDefinitions(Integer.parseInt(query.get("MobileAppGroup"))));
			else if (call.equals("productdetail") && products.containsKey(Integer.parseInt(query.get("productId"))))
				sendQuoted(exchange, productDetail(products.get(Integer.parseInt(query.get("productId")))));
			else if (call.equals("productprices"))
				sendQuoted(exchange, prices(Double.parseDouble(query.get("width")),
						Double.parseDouble(query.get("height")), query.get("productIds")));
			else
				send(exchange, 404, "text/plain", new byte[0]);
		} else if (path.startsWith(catalogue.get("imagePath").asText() + "/")) {
			byte[] image = swatchImage(path.substring(path.lastIndexOf('/') + 1));
			send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
		} else if (path.equals(GATEWAY + "/wishlist") && exchange.getRequestMethod().equals("PUT")) {
			sendJson(exchange, wishlist(mapper.readTree(exchange.getRequestBody())));
		} else if (path.equals(GATEWAY + "/order/sample") && exchange.getRequestMethod().equals("PUT")) {
			sendJson(exchange, order(mapper.readTree(exchange.getRequestBody())));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/** Page n of the catalogue, in catalogue order; a page past the end has no products. */
	private ObjectNode siteDefinitions(int page) {
		int pageSize = catalogue.get("pageSize").asInt();
		ObjectNode definitions = mapper.createObjectNode();
		definitions.put("MobileAppImagePath", catalogue.get("imagePath").asText());
		ObjectNode pageProducts = definitions.putObject("Products");
		List<Integer> ids = new ArrayList<Integer>(products.keySet());
		for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(page * pageSize, ids.size()); i++)
			pageProducts.putObject("" + ids.get(i)).put("Id", ids.get(i));
		return definitions;
	}

	private ObjectNode productDetail(JsonNode product) {
		ObjectNode detail = mapper.createObjectNode();
		detail.put("Id", product.get("id").asInt());
		detail.put("Name", product.get("name").asText());
		detail.put("Desc", product.get("desc").asText());
		ArrayNode swatches = detail.putArray("colorSwatches");
		for (JsonNode swatch : product.get("swatches")) {
			ObjectNode value = swatches.addObject().putObject("Value");
			value.put("Id", swatch.get("id").asInt());
			value.putArray("Images").addObject().put("Id", swatch.get("id").asInt()).put("Label",
					swatch.get("label").asText());
		}
		return detail;
	}

	/** Each known product's rate times width times height, two decimals. */
	private ArrayNode prices(double width, double height, String productIds) {
		ArrayNode answer = mapper.createArrayNode();
		ObjectNode byProductId = answer.addObject().putObject("Value").putObject("ByProductId");
		for (String id : productIds.split(",")) {
			JsonNode product = id.trim().isEmpty() ? null : products.get(Integer.parseInt(id.trim()));
			if (product != null)
				byProductId.put(id.trim(), String.format(Locale.US, "%.2f", product.get("rate").asDouble() * width * height));
		}
		return answer;
	}

	/** A plain picture in the colour of the swatch named <productId>_<imageId>.png. */
	private byte[] swatchImage(String name) throws IOException {
		String[] parts = name.replace(".png", "").split("_");
		JsonNode product = parts.length == 2 ? products.get(Integer.parseInt(parts[0])) : null;
		if (product == null)
			return null;
		for (JsonNode swatch : product.get("swatches")) {
			if (swatch.get("id").asText().equals(parts[1])) {
				BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics g = image.getGraphics();
				g.setColor(Color.decode(swatch.get("color").asText()));
				g.fillRect(0, 0, 60, 60);
				g.dispose();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				return png.toByteArray();
			}
		}
		return null;
	}

	/** The first sync of an email registers its login; later ones must carry the same login. */
	private synchronized ObjectNode wishlist(JsonNode request) {
		JsonNode customer = request.get("wishlist").get("customer");
		String email = customer.get("email").asText();
		String login = customer.get("login").asText();
		ObjectNode answer = mapper.createObjectNode();
		ObjectNode authentication = answer.putObject("wishlist").putObject("authentication");
		if (logins.containsKey(email) && !logins.get(email).equals(login)) {
			authentication.put("authenticated", "no");
			authentication.put("message", "Password does not match.");
		} else {
			logins.put(email, login);
			wishlists.put(email, request.get("wishlist").get("items"));
			authentication.put("authenticated", "yes");
		}
		return answer;
	}

	private synchronized ObjectNode order(JsonNode request) {
		JsonNode order = request.get("freeSampleOrder");
		List<String> missing = new ArrayList<String>();
		for (String field : new String[] { "firstName", "lastName", "address1", "city", "state", "postalcode", "email" }) {
			JsonNode value = order.get("customer").get(field);
			if (value == null || value.asText().trim().isEmpty())
				missing.add(field);
		}
		if (order.get("items") == null || order.get("items").size() == 0)
			missing.add("items");
		ObjectNode answer = mapper.createObjectNode();
		if (missing.isEmpty()) {
			String orderId = "SO" + (1000 + orders.size() + 1);
			orders.put(orderId, order);
			answer.putObject("freeSampleOrder").put("orderId", orderId);
		} else {
			answer.putObject("freeSampleOrder").put("message", "Missing " + String.join(", ", missing) + ".");
		}
		return answer;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	/** The product service sends its JSON as one quoted and escaped JSON string. */
	private void sendQuoted(HttpExchange exchange, JsonNode body) throws IOException {
		send(exchange, 200, "application/json", mapper.writeValueAsBytes(mapper.writeValueAsString(body)));
	}

	private void sendJson(HttpExchange exchange, JsonNode body) throws IOException {
		send(exchange, 200, "application/json", mapper.writeValueAsBytes(body));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
