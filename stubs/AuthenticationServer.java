import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the site's authentication page, where AuthenticationAppletPost posts. It knows the
 * session ID it handed out and, on a POST of CryptedSessionId and UserCertificate, answers "OK" or
 * "ERROR" as plain text.
 * Usage: java AuthenticationServer <port> <sessionid>
 */
public class AuthenticationServer
{
  public static void main(String[] args) throws Exception
  {
    start(Integer.parseInt(args[0]), args[1]);
  }
  
  public static HttpServer start(int port, String sessionId) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String verdict = "ERROR";
      try
      {
        Map<String, String> fields = new HashMap<>();
        for(String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&"))
        {
          String[] nameValue = field.split("=", 2);
          fields.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
        }
        if(check(sessionId, fields.get("CryptedSessionId"), fields.get("UserCertificate")))
          verdict = "OK";
      }
      catch(Exception e)
      {
        System.out.println(e);
      }
      System.out.println("Authentication: " + verdict);
      byte[] body = (verdict + "\n").getBytes(UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      try(OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    System.out.println("Authentication page on http://127.0.0.1:" + server.getAddress().getPort() + "/, session ID " + sessionId);
    return server;
  }
  
  /**
   * True when the certificate (Base64 DER X.509) is within its dates and the crypted session ID,
   * unless empty, decrypts with its public key to the session ID.
   */
  public static boolean check(String sessionId, String cryptedSessionId, String certificate) throws Exception
  {
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate)));
    cert.checkValidity();
    if(cryptedSessionId.isEmpty())
      return true;
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
    return sessionId.equals(new String(rsa.doFinal(Base64.getDecoder().decode(cryptedSessionId)), UTF_8));
  }
}
