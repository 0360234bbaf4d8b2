/*
 * Stand-in for the update server behind https://updates.example/, which can't be had here. It
 * makes a certificate for updates.example with keytool into target/update-stub/ (with a trust
 * store for the app's JVM), then serves stubs/vr-update.json, read at each request, at
 * /vr/vr-update.json on 127.0.0.1:443, and 404 for any other path. Run from the project's root:
 *   java stubs/UpdateServer.java
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  static final char[] PASSWORD = "changeit".toCharArray();

  public static void main(String[] args) throws Exception {
    Path dir = Paths.get("target", "update-stub");
    Files.createDirectories(dir);
    for (String name : new String[] {"server.p12", "server.cer", "truststore.p12", "ready"}) {
      Files.deleteIfExists(dir.resolve(name));
    }
    String keys = dir.resolve("server.p12").toString();
    String cert = dir.resolve("server.cer").toString();
    keytool("-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
        "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-storetype", "PKCS12",
        "-keystore", keys, "-storepass", "changeit");
    keytool("-exportcert", "-alias", "updates", "-keystore", keys, "-storepass", "changeit", "-file", cert);
    keytool("-importcert", "-noprompt", "-alias", "updates", "-file", cert, "-storetype", "PKCS12",
        "-keystore", dir.resolve("truststore.p12").toString(), "-storepass", "changeit");

    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keys)) {
      store.load(in, PASSWORD);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(store, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);

    Path manifest = Paths.get("stubs", "vr-update.json");
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      boolean found = "/vr/vr-update.json".equals(exchange.getRequestURI().getPath());
      byte[] body = found ? Files.readAllBytes(manifest) : "Not found\n".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
      exchange.sendResponseHeaders(found ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    Files.createFile(dir.resolve("ready"));
    System.out.println("Uppdateringsserverns ersättare svarar på https://updates.example/vr/vr-update.json");
  }

  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
  }
}
