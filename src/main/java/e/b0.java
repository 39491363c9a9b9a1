package e;

import javax.annotation.Nullable;

public class b0 extends d0 {

    public final v a;

    public final f.i b;

    public b0(v contentType, f.i source) {
        a = contentType;
        b = source;
    }

    @Override
    @Nullable
    public v b() {
        return a;
    }

    /**
     * The length comes from the source on every call; nothing is cached here.
     */
    @Override
    public long a() {
        return b.f();
    }

    @Override
    public void a(f.g_2 sink) {
        sink.a(b);
    }
}
