/*
 * Builds a license-server request URL from the MIDlet's application properties, then on each
 * check() performs a blocking HTTP request, reads the body byte by byte and maps its leading
 * status prefix to a numeric status. The URL is fixed at construction, while check() resets
 * status, response and the cancel flag on every run, so isLicensed and getResponse reflect only
 * the most recent call.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class LicenseCheck {
    // 1 = not checked, 2 = cancelled, 3 = connection error, 4..11 = failure reasons, 12 = success
    private byte status = 1;
    private String response;
    private boolean cancelled = false;
    private String url;

    public LicenseCheck(MIDlet midlet) {
        String requestUrl = midlet.getAppProperty("sony.motricity.url");
        String ownerId = midlet.getAppProperty("CarrierDeviceId");
        // Only the two identifier values are encoded, not the base URL. A missing property makes
        // urlEncode return null, and StringBuffer.append then writes the text "null" into the URL.
        requestUrl = new StringBuffer().append(requestUrl).append("?instanceIdentifier=").append(urlEncode(midlet.getAppProperty("sony.motricity.instanceIdentifier"))).append("&ownerIdentifier=").append(urlEncode(ownerId)).toString();
        this.url = requestUrl;
    }

    public final boolean isLicensed() {
        return this.status == 12;
    }

    public final String getResponse() {
        // Response is null before any check, and stays null when opening or reading throws, so
        // callers get an empty string instead.
        return this.response == null ? "" : this.response;
    }

    public final void check() {
        this.status = 1;
        this.response = null;
        this.cancelled = false;
        StringBuffer stringBuffer = new StringBuffer();
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        try {
            // An exception from opening or reading reaches the catch below with status still 1,
            // which becomes 3; if a prefix was already recognised, that status is kept but
            // response stays null.
            httpConnection = (HttpConnection) Connector.open(this.url);
            inputStream = httpConnection.openInputStream();
            int index = -1;
            int statusEnd = -1;
            int failureEnd = -1;
            while (true) {
                int read = inputStream.read();
                if (read == -1) {
                    break;
                } else if (this.cancelled) {
                    this.status = 2;
                    break;
                } else {
                    // Each byte becomes one char with no charset decoding, so multi-byte
                    // characters arrive split.
                    stringBuffer.append((char) read);
                    index++;
                    // The response starts with "SUCCESS:" or "FAILURE:<REASON>:"
                    if (statusEnd == -1 && stringBuffer.charAt(index) == ':') {
                        if (failureEnd != -1) {
                            statusEnd = index;
                            String prefix = stringBuffer.toString();
                            if (prefix.equals("FAILURE:EXPIRED:")) {
                                this.status = (byte) 5;
                            } else if (prefix.equals("FAILURE:DB_ERROR:")) {
                                this.status = (byte) 4;
                            } else if (prefix.equals("FAILURE:INVALID_OWNERIDENTIFIER:")) {
                                this.status = (byte) 6;
                            } else if (prefix.equals("FAILURE:INVALID_INSTANCEIDENTIFIER:")) {
                                this.status = (byte) 7;
                            } else if (prefix.equals("FAILURE:NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER:")) {
                                this.status = (byte) 8;
                            } else if (prefix.equals("FAILURE:NO_OWNERIDENTIFIER:")) {
                                this.status = (byte) 9;
                            } else if (prefix.equals("FAILURE:NO_INSTANCEIDENTIFIER:")) {
                                this.status = (byte) 10;
                            } else {
                                // Any other reason after "FAILURE:" maps to 11.
                                this.status = (byte) 11;
                            }
                        } else {
                            String prefix = stringBuffer.toString();
                            if (prefix.equals("FAILURE:")) {
                                failureEnd = index;
                            } else if (prefix.equals("SUCCESS:")) {
                                statusEnd = index;
                                this.status = (byte) 12;
                            }
                        }
                    }
                }
            }
            // Keeps the whole body including its prefix; after a cancel it holds only what was
            // read so far.
            this.response = stringBuffer.toString();
        } catch (Exception e) {
            if (this.status == 1) {
                this.status = (byte) 3;
            }
        }
        // Runs on both the normal and the exception path; errors while closing are swallowed.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (httpConnection != null) {
                httpConnection.close();
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Letters, digits, '-', '_' and '.' pass through and a space becomes '+'. Other chars become
     * '%' plus the last two lowercase hex digits of their code: '/' (0x2f) gives "%2f", a newline
     * (0xa) gives "%0a", and 0x20ac gives "%ac".
     */
    private static String urlEncode(String str) {
        if (str == null) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt != '-' && charAt != '_' && charAt != '.' && (charAt < 'a' || charAt > 'z')
                    && (charAt < 'A' || charAt > 'Z') && (charAt < '0' || charAt > '9')) {
                if (charAt == ' ') {
                    stringBuffer.append('+');
                } else {
                    // Only the last two hex digits are written
                    String hexString = Integer.toHexString(charAt);
                    if (hexString != null && hexString.length() > 0) {
                        stringBuffer.append('%');
                        if (hexString.length() > 1) {
                            stringBuffer.append(hexString.charAt(hexString.length() - 2));
                        } else {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(hexString.charAt(hexString.length() - 1));
                    }
                }
            } else {
                stringBuffer.append(charAt);
            }
        }
        return stringBuffer.toString();
    }
}
