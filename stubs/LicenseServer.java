// Stand-in for the licence server that cLICENSE.Read_Webkey asks (LICENSE_URL + device ID), which can't be had
// here. It listens on 127.0.0.1 at the port given, prints each device ID that it is asked about, and always
// refuses: every GET is answered with JSON whose SmiBrowserKeyResult holds no key.
// Run from its source file: java stubs/LicenseServer.java <port>

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer
{
    public static void main(String[] args) throws Exception
    {
        int iPort = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);

        server.createContext("/", exchange ->
        {
            // the device ID is the last part of the path: LICENSE_URL ends with '/'
            String sPath = exchange.getRequestURI().getPath();
            String sDevice = sPath.substring(sPath.lastIndexOf('/') + 1);
            System.out.println(exchange.getRequestMethod() + " " + sPath + " device=" + sDevice);

            byte[] body = "{\"SmiBrowserKeyResult\":\"\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence stand-in listening on 127.0.0.1:" + iPort);
    }
}
