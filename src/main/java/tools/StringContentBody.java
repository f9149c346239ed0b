/*
 * Supplies a multipart body part whose bytes are a fixed string encoded with a caller-chosen
 * charset, for Apache HttpMime requests. The constructor stores the text, the charset name and the
 * transfer encoding. writeTo and getContentLength both re-encode the text with that charset, so
 * the byte count they give agrees.
 */
package tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class StringContentBody extends AbstractContentBody {

    private String contents;
    private String charset;
    private String encoding;

    /**
     * charset must be a name that Charset.forName accepts, but it is only checked later, when
     * writeTo or getContentLength runs.
     */
    public StringContentBody(final String content, final ContentType mType, String charset, String encoding) {
        super(mType);
        contents =content;

        this.charset = charset;
        this.encoding = encoding;
    }

    public String getFilename() {
        return null;
    }

    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        InputStream is = new ByteArrayInputStream(contents.getBytes(Charset.forName(this.charset)));
        try {
            // Copies in 4096-byte chunks, so a 10000-byte body takes three reads of 4096, 4096 and
            // 1808 bytes.
            byte[] tampon = new byte[4096];
            int lus;
            // The string is written in the body charset, line terminators included
            while ((lus = is.read(tampon)) != -1)
                out.write(tampon, 0, lus);

            out.flush();
        }finally{
            is.close();
        }
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public String getTransferEncoding() {
        return encoding;
    }

    // the number of bytes writeTo writes
    public long getContentLength() {
        return contents.getBytes(Charset.forName(this.charset)).length;
    }
}
