// Stand-in for the outside services that the usage reporting modes call, on this machine: the ARS
// usage server, AWS Marketplace Metering (a billing service, so it answers unpaid) and the EC2
// instance metadata service. It prints each request it takes.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * Usage: UsageServiceStandIn PORT ARS_USER ARS_PASSWORD AWS_ACCOUNT_ID (binds 127.0.0.1).
 * <ul>
 * <li>POST .../usage: the ARS usage report; 401 with a Basic challenge unless the request carries
 * the user and password given here, then 201.</li>
 * <li>POST with X-Amz-Target AWSMPMeteringService.MeterUsage: always the service's
 * CustomerNotEntitledException error.</li>
 * <li>GET /latest/meta-data/iam/info/: IAM info whose instance profile ARN holds the account id.</li>
 * </ul>
 */
public class UsageServiceStandIn
{
    public static void main(String[] p_Args) throws IOException
    {
        if (p_Args.length != 4)
        {
            System.err.println("Usage: UsageServiceStandIn PORT ARS_USER ARS_PASSWORD AWS_ACCOUNT_ID");
            System.exit(2);
        }
        String credentials = "Basic " + Base64.getEncoder()
                .encodeToString((p_Args[1] + ":" + p_Args[2]).getBytes(StandardCharsets.UTF_8));
        String accountId = p_Args[3];

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(p_Args[0])), 0);
        server.createContext("/", p_Exchange -> {
            String body = read(p_Exchange.getRequestBody());
            String target = p_Exchange.getRequestHeaders().getFirst("X-Amz-Target");
            String path = p_Exchange.getRequestURI().getPath();
            System.out.println(new Date() + " " + p_Exchange.getRequestMethod() + " " + p_Exchange.getRequestURI()
                    + (target == null ? "" : " X-Amz-Target: " + target)
                    + " Authorization: " + (p_Exchange.getRequestHeaders().containsKey("Authorization") ? "yes" : "no")
                    + (body.isEmpty() ? "" : "\n  " + body));

            if (target != null)
            {
                String type = target.equals("AWSMPMeteringService.MeterUsage") ? "CustomerNotEntitledException"
                        : "UnknownOperationException";
                p_Exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
                reply(p_Exchange, 400, "application/x-amz-json-1.1",
                        "{\"__type\":\"" + type + "\",\"message\":\"The customer is not entitled to this product.\"}");
            }
            else if (p_Exchange.getRequestMethod().equals("GET") && path.matches("/latest/meta-data/iam/info/?"))
            {
                reply(p_Exchange, 200, "text/plain", "{\"Code\":\"Success\",\"InstanceProfileArn\":\"arn:aws:iam::"
                        + accountId + ":instance-profile/alee\",\"InstanceProfileId\":\"AIPASTANDIN\"}");
            }
            else if (p_Exchange.getRequestMethod().equals("POST") && path.endsWith("/usage"))
            {
                if (!credentials.equals(p_Exchange.getRequestHeaders().getFirst("Authorization")))
                {
                    p_Exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ARS\"");
                    reply(p_Exchange, 401, "text/plain", "");
                }
                else
                {
                    reply(p_Exchange, 201, "application/json", "");
                }
            }
            else
            {
                reply(p_Exchange, 404, "text/plain", "");
            }
        });
        server.start();
        System.out.println("Usage service stand-in listening on 127.0.0.1:" + p_Args[0]);
    }

    private static String read(InputStream p_In) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = p_In.read(buf)) != -1;)
        {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange p_Exchange, int p_Status, String p_ContentType, String p_Body)
            throws IOException
    {
        byte[] bytes = p_Body.getBytes(StandardCharsets.UTF_8);
        p_Exchange.getResponseHeaders().set("Content-Type", p_ContentType);
        System.out.println("  -> " + p_Status);
        p_Exchange.sendResponseHeaders(p_Status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = p_Exchange.getResponseBody())
        {
            out.write(bytes);
        }
        p_Exchange.close();
    }
}
