// Stand-in for the app's own JSON services under /fund/ that Weex pages fetch (CustomStreamModule):
// served on the plain backend and behind both GM-TLS gateways. list.json answers every fund, info.json
// the fund of the form's (or query's) fundcode, from stubs/data/weex/funds.json. Each answer tells
// the channel it came over (http, or the GM-TLS protocol with "client": the CN of the client's
// certificate on the two-way gateway). A form with checkSvsSign=1 must carry SvsSign: a detached
// PKCS#7 by the client's certificate of the other fields, URL-decoded, sorted and joined with "&"
// (as CustomHttpAdapter signs them); otherwise the answer is 403 with RS0011.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.json.JSONObject;

public class FundJsonHandler implements HttpHandler {

    public static final String PATH = "/fund/";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            form.putAll(form(body));
            X509Certificate client = null;
            JSONObject answer = new JSONObject().put("resultcode", "000000").put("channel", "http");
            if (exchange instanceof HttpsExchange) {
                answer.put("channel", ((HttpsExchange) exchange).getSSLSession().getProtocol());
                try {
                    client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
                    answer.put("client", GmCaHandler.commonName(X500Name.getInstance(client.getSubjectX500Principal().getEncoded())));
                } catch (SSLPeerUnverifiedException e) {
                    // one-way gateway: no client certificate
                }
            }
            if ("1".equals(form.get("checkSvsSign"))) {
                String signer = signer(body, form.get("SvsSign"), client);
                if (signer == null) {
                    GmCaHandler.send(exchange, 403, new JSONObject().put("resultcode", "RS0011").put("resultmsg", "验签失败").toString());
                    return;
                }
                answer.put("signer", signer);
            }
            JSONObject funds = new JSONObject(new String(Files.readAllBytes(BackendServer.dataFile("weex/funds.json").toPath()),
                    StandardCharsets.UTF_8)).getJSONObject("funds");
            String path = exchange.getRequestURI().getPath().substring(PATH.length());
            if (path.equals("list.json")) {
                answer.put("data", funds);
            } else if (path.equals("info.json") && funds.has(String.valueOf(form.get("fundcode")))) {
                answer.put("data", funds.getJSONObject(form.get("fundcode")));
            } else {
                GmCaHandler.send(exchange, 404, new JSONObject().put("resultcode", "RS0404").put("resultmsg", path).toString());
                return;
            }
            GmCaHandler.send(exchange, 200, answer.toString());
        } catch (Exception e) {
            GmCaHandler.send(exchange, 500, String.valueOf(e));
        }
    }

    /** The CN of the verified signer when SvsSign signs the rest of the body with the client's certificate, else null. */
    private static String signer(String body, String svsSign, X509Certificate client) throws Exception {
        int at = body.indexOf("&SvsSign=");
        if (svsSign == null || at < 0 || client == null) {
            return null;
        }
        String[] fields = URLDecoder.decode(body.substring(0, at), "UTF-8").split("&");
        Arrays.sort(fields);
        SignedData signed = GmSignHandler.signedData(svsSign);
        JSONObject verified = GmSignHandler.verify(signed, String.join("&", fields).getBytes(StandardCharsets.UTF_8));
        boolean byClient = Arrays.equals(signed.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded(), client.getEncoded());
        return byClient && "000000".equals(verified.getString("resultcode")) ? verified.getString("user") : null;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
