/*
 * Stand-in, not game code: replaces microemu-jsr-120 2.0.3's org.microemu.cldc.sms.Connection (same name, found
 * first because target/classes comes before the jar), whose Connector.open("sms://...") returns null, so that the
 * game's score SMS can be sent. newMessage(TEXT_MESSAGE) gives a TextMessage; send() posts its text to the score
 * server stand-in (scoreserver.ScoreServer) at http://GATEWAY/sms, GATEWAY being System.getProperty("gateway").
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;

    /** Called by MicroEmulator's ConnectorImpl for Connector.open("sms://..."). */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("stand-in makes text messages only: " + type);
        }
        Text message = new Text();
        message.address = to;
        return message;
    }

    /** Posts the message text (UTF-8) to http://GATEWAY/sms; an IOException unless the server answers 200. */
    public void send(Message message) throws IOException {
        if (!(message instanceof Text)) {
            throw new IllegalArgumentException("not a message of this connection");
        }
        String gateway = System.getProperty("gateway");
        if (gateway == null) {
            throw new IOException("no gateway setting (-Dgateway=127.0.0.1:PORT of the score server stand-in)");
        }
        Text text = (Text) message;
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + gateway + "/sms").openConnection();
        try {
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            if (text.address != null) {
                http.setRequestProperty("X-Sms-To", text.address);
            }
            OutputStream out = http.getOutputStream();
            out.write((text.payload == null ? "" : text.payload).getBytes("UTF-8"));
            out.close();
            int code = http.getResponseCode();
            if (code != 200) {
                throw new IOException("score server stand-in refused the SMS: HTTP " + code);
            }
            text.timestamp = new Date();
        } finally {
            http.disconnect();
        }
    }

    /**
     * In JSR 120 close releases the connection; this stub does nothing, since each send opens and
     * disconnects its own HTTP connection.
     */
    public void close() {
    }

    /**
     * JSR 120 has this return the number of SMS segments the message needs (0 if it cannot be
     * sent); this stub throws on every call instead.
     */
    public int numberOfSegments(Message message) {
        throw new UnsupportedOperationException("not in the SMS stand-in");
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in only sends");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("the SMS stand-in only sends");
    }

    private static final class Text implements TextMessage {
        String address;
        String payload;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }
    }
}
