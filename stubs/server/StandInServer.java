// Stand-in for the config server, the infra (domain list) server and the portal sites, which can't be reached here:
// one HTTPS server for every host name (stubs/server/hosts maps them to 127.0.0.1). It serves the files of www/,
// ec.zip zipped at start from ec/, and ec.cs, that archive's SHA-256. JDK only:
//   java stubs/server/StandInServer.java <key store (PKCS12)> <password> [port]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        Path home = Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path www = home.resolve("www");
        byte[] zip = zip(home.resolve("ec"));
        byte[] checkSum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip))
                .getBytes(StandardCharsets.UTF_8);

        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = www.resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
            byte[] body = path.equals("/ec.zip") ? zip
                    : path.equals("/ec.cs") ? checkSum
                    : file.startsWith(www) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            int code = body == null ? 404 : 200;
            System.out.println("[stand-in server] " + exchange.getRequestHeaders().getFirst("Host") + " "
                    + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
            exchange.getResponseHeaders().set("Content-Type", contentType(path));
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("[stand-in server] listening on 127.0.0.1:" + port);
    }

    private static String contentType(String path) {
        return path.endsWith(".json") ? "application/json"
                : path.endsWith(".zip") ? "application/zip"
                : path.equals("/") || path.endsWith(".html") ? "text/html" : "text/plain";
    }

    private static byte[] zip(Path folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            List<Path> files = Files.walk(folder).filter(Files::isRegularFile).sorted().toList();
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
