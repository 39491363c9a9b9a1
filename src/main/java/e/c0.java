package e;

import javax.annotation.Nullable;

public class c0 extends d0 {

    public final v a;

    public final int b;

    public final byte[] c;

    public final int d;

    public c0(v contentType, int length, byte[] content, int offset) {
        a = contentType;
        b = length;
        c = content;
        d = offset;
    }

    @Override
    @Nullable
    public v b() {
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
    public void a(f.g_2 sink) {
        sink.write(c, d, b);
    }
}
