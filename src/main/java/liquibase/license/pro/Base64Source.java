package liquibase.license.pro;

import net.java.truelicense.core.io.Source;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * A license key given as Base64 text, read as the bytes it encodes.
 */
public class Base64Source implements Source {

    private final byte[] data;

    public Base64Source(String base64) {
        this.data = Base64.getMimeDecoder().decode(base64);
    }

    @Override
    public InputStream input() {
        return new ByteArrayInputStream(data);
    }
}
