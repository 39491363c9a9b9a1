package e;

import javax.annotation.Nullable;

public class c0 extends d0 {

    public final okhttp3.MediaType a;

    public final int b;

    public final byte[] c;

    public final int d;

    public c0(okhttp3.MediaType contentType, int length, byte[] content, int offset) {
        a = contentType;
        b = length;
        c = content;
        d = offset;
    }

    @Override
    @Nullable
    public okhttp3.MediaType b() {
        return a;
    }

    @Override
    public long a() {
        return (long) b;
    }

    /**
     * Writes length bytes starting at offset. For example, offset 2 and length 3 send content[2],
     * [3] and [4].
     */
    @Override
    public void a(okio.BufferedSink sink) throws java.io.IOException {
        sink.write(c, d, b);
    }
}
