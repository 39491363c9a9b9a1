package e;

import javax.annotation.Nullable;

public class b0 extends d0 {

    public final okhttp3.MediaType a;

    public final okio.ByteString b;

    public b0(okhttp3.MediaType contentType, okio.ByteString source) {
        a = contentType;
        b = source;
    }

    @Override
    @Nullable
    public okhttp3.MediaType b() {
        return a;
    }

    /**
     * The length comes from the source on every call; nothing is cached here.
     */
    @Override
    public long a() {
        return b.size();
    }

    @Override
    public void a(okio.BufferedSink sink) throws java.io.IOException {
        sink.write(b);
    }
}
