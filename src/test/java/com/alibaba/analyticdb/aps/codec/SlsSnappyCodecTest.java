/*
 * Tests SlsSnappyCodec as Hadoop's CompressionCodecFactory resolves it for a .snappy path, in two
 * modes chosen by configuration. Native mode writes and reads the snappy-java framed stream,
 * recognized by its leading header, and offers no pooled decompressor; default mode writes
 * Hadoop's block format, which the stock SnappyCodec can read. The helpers build the codec,
 * compress a fixed two-line payload and drain a stream, and each test combines them and compares
 * bytes.
 */
package com.alibaba.analyticdb.aps.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.io.compress.snappy.SnappyDecompressor;
import org.junit.Test;
import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

public class SlsSnappyCodecTest {

    private static final byte[] DATA = "one\ntwo\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Expected first bytes of any stream that SnappyOutputStream writes; tests compare only this
     * many leading bytes of the output.
     */
    private static final byte[] STREAM_HEADER = {(byte) 0x82, 'S', 'N', 'A', 'P', 'P', 'Y', 0};

    /** The codec as Hadoop finds it for a .snappy file. */
    private static CompressionCodec codec(boolean nativeMode) {
        // Passing false skips default resources, so the single codec named below is the only one
        // the factory can map the .snappy suffix to.
        Configuration conf = new Configuration(false);
        conf.set("io.compression.codecs", SlsSnappyCodec.class.getName());
        if (nativeMode) {
            conf.setBoolean(SlsSnappyCodec.IO_COMPRESSION_CODEC_SNAPPY_NATIVE, true);
        }
        CompressionCodec codec = new CompressionCodecFactory(conf).getCodec(new Path("x.snappy"));
        assertTrue(codec instanceof SlsSnappyCodec);
        return codec;
    }

    private static byte[] write(CompressionCodec codec) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = codec.createOutputStream(bytes)) {
            out.write(DATA);
        }
        return bytes.toByteArray();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The true flag closes both streams after copying, so callers need no try block for the
        // input.
        IOUtils.copyBytes(in, bytes, 4096, true);
        return bytes.toByteArray();
    }

    @Test
    public void mainPrintsExtension() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures stdout to read what main prints; the finally block restores it even if main
        // throws.
        System.setOut(new PrintStream(printed));
        try {
            SlsSnappyCodec.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals(".snappy", printed.toString().trim());
    }

    @Test
    public void nativeModeWritesSnappyJavaStream() throws IOException {
        byte[] written = write(codec(true));
        assertArrayEquals(STREAM_HEADER, Arrays.copyOf(written, STREAM_HEADER.length));
        assertArrayEquals(DATA, read(new SnappyInputStream(new ByteArrayInputStream(written))));

        // This stream is flushed but never closed, which checks that flush alone already emits a
        // complete, decodable stream.
        ByteArrayOutputStream flushed = new ByteArrayOutputStream();
        OutputStream out = codec(true).createOutputStream(flushed);
        out.write(DATA);
        out.flush();
        assertArrayEquals(DATA, read(new SnappyInputStream(new ByteArrayInputStream(flushed.toByteArray()))));
    }

    @Test
    public void nativeModeReadsSnappyJavaStreamWithoutDecompressor() throws IOException {
        CompressionCodec codec = codec(true);
        // A null decompressor type makes CodecPool return null below, so createInputStream must
        // work with a null decompressor.
        assertNull(codec.getDecompressorType());
        Decompressor decompressor = CodecPool.getDecompressor(codec);
        assertNull(decompressor);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        try (OutputStream out = new SnappyOutputStream(written)) {
            out.write(DATA);
        }
        InputStream in = new ByteArrayInputStream(written.toByteArray());
        assertArrayEquals(DATA, read(codec.createInputStream(in, decompressor)));
    }

    @Test
    public void defaultModeIsHadoopBlockFormat() throws IOException {
        CompressionCodec codec = codec(false);
        assertEquals(SnappyDecompressor.class, codec.getDecompressorType());
        byte[] written = write(codec);
        // A different leading header shows default mode does not emit the snappy-java stream.
        assertTrue(!Arrays.equals(STREAM_HEADER, Arrays.copyOf(written, STREAM_HEADER.length)));
        // The stock Hadoop codec decoding this output proves default mode stays compatible with
        // it; the codec under test must read it too.
        SnappyCodec plain = new SnappyCodec();
        plain.setConf(new Configuration(false));
        assertArrayEquals(DATA, read(plain.createInputStream(new ByteArrayInputStream(written))));
        assertArrayEquals(DATA, read(codec.createInputStream(new ByteArrayInputStream(written))));
    }

    @Test
    public void nativeModeRejectsOtherFormats() throws IOException {
        CompressionCodec codec = codec(true);
        // Both uncompressed text and default-mode block output must fail to decode in native mode
        // instead of yielding data.
        for (byte[] other : new byte[][] {DATA, write(codec(false))}) {
            assertThrows(IOException.class, () -> read(codec.createInputStream(new ByteArrayInputStream(other))));
        }
    }
}
