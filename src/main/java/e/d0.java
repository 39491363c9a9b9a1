package e;

import javax.annotation.Nullable;

public abstract class d0 {
    @Nullable
    public abstract okhttp3.MediaType b();

    /**
     * Returns -1 unless a subclass overrides it, as b0 and c0 do.
     */
    public long a() {
        return -1L;
    }

    public abstract void a(okio.BufferedSink sink) throws java.io.IOException;

}
