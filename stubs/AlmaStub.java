// A plain stand-in for the Alma web services server, for the tests and the README's example; it is
// not the real server and keeps no data. It checks the HTTP Basic login, reads the SOAP 1.1 request
// and answers its function with a SearchResults text made from the request:
// "INSTITUTION/USER SERVICE.FUNCTION(arg0=..., arg1=...)".
// Start: java stubs/AlmaStub.java PORT PASSWORD (PORT 0 takes a free one; the ready line names it).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AlmaStub {
	static final String NS = "http://alma.meltevio.com/";
	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final Pattern LOGIN = Pattern.compile("AlmaSDK-(.+)-institutionCode-(.+)");

	public static void main(String[] args) throws IOException {
		String password = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/almaws/", exchange -> {
			try {
				answer(exchange, password);
			} catch (Exception e) {
				reply(exchange, 500, "<S:Fault><faultcode>S:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
						+ "</faultstring></S:Fault>");
			}
		});
		server.start();
		System.out.println("Alma stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	static void answer(HttpExchange exchange, String password) throws Exception {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String login = auth == null || !auth.startsWith("Basic ") ? ""
				: new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
		int colon = login.indexOf(':');
		Matcher user = LOGIN.matcher(colon < 0 ? "" : login.substring(0, colon));
		if (!user.matches() || !login.substring(colon + 1).equals(password)) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"almaws\"");
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(SOAP_NS, "Body").item(0);
		Element function = body == null ? null : firstElement(body.getFirstChild());
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		if (function == null || !NS.equals(function.getNamespaceURI()) || !action.equals(function.getLocalName())) {
			throw new IllegalArgumentException("No " + NS + " element in the Body that the SOAPAction '" + action + "' names");
		}
		StringJoiner params = new StringJoiner(", ", "(", ")");
		for (Element p = firstElement(function.getFirstChild()); p != null; p = firstElement(p.getNextSibling())) {
			params.add(p.getLocalName() + "=" + p.getTextContent());
		}
		String service = exchange.getRequestURI().getPath().substring("/almaws/".length());
		String result = user.group(2) + "/" + user.group(1) + " " + service + "." + action + params;
		reply(exchange, 200, "<ns1:" + action + "Response xmlns:ns1=\"" + NS + "\"><SearchResults>" + escape(result)
				+ "</SearchResults></ns1:" + action + "Response>");
	}

	static Element firstElement(Node node) {
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}

	static void reply(HttpExchange exchange, int status, String bodyContent) throws IOException {
		byte[] bytes = ("<S:Envelope xmlns:S=\"" + SOAP_NS + "\"><S:Body>" + bodyContent + "</S:Body></S:Envelope>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
