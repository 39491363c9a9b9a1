package e;

import static org.junit.Assert.assertEquals;

import okhttp3.MediaType;
import okio.Buffer;
import okio.ByteString;

import org.junit.Test;

public class RequestBodyTest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static String written(d0 body) throws Exception {
        Buffer sink = new Buffer();
        body.a(sink);
        return sink.readUtf8();
    }

    @Test
    public void byteStringBodyWritesTheWholeSource() throws Exception {
        b0 body = new b0(JSON, ByteString.encodeUtf8("{\"sum\":100}"));
        assertEquals(JSON, body.b());
        assertEquals(11, body.a());
        assertEquals("{\"sum\":100}", written(body));
    }

    @Test
    public void arrayBodyWritesLengthBytesFromTheOffset() throws Exception {
        c0 body = new c0(null, 3, "abcdef".getBytes(), 2);
        assertEquals(null, body.b());
        assertEquals(3, body.a());
        assertEquals("cde", written(body));
    }

    @Test
    public void aBodyOfUnknownLengthReportsMinusOne() {
        d0 body = new d0() {
            @Override public MediaType b() { return JSON; }
            @Override public void a(okio.BufferedSink sink) {}
        };
        assertEquals(-1, body.a());
    }
}
