/*
 * Hadoop Snappy codec that, when the configuration flag under IO_COMPRESSION_CODEC_SNAPPY_NATIVE
 * is true, hands out streams in the snappy-java stream format (SnappyOutputStream and
 * SnappyInputStream) instead of Hadoop's compressor-based streams, and otherwise defers each call
 * to SnappyCodec. The flag is read through getConf() on every call, so a Configuration must be set
 * before any stream or decompressor is requested. In flag mode no Compressor or Decompressor takes
 * part in coding: passed ones are dropped, and the decompressor methods return null.
 */
package com.alibaba.analyticdb.aps.codec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.io.compress.CompressionInputStream;
import org.apache.hadoop.io.compress.CompressionOutputStream;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.CompressorStream;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.DecompressorStream;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

public class SlsSnappyCodec extends SnappyCodec {

    /**
     * Prints the extension this codec reports, ".snappy".
     */
    public static void main(String[] args) {
        System.out.println(new SlsSnappyCodec().getDefaultExtension());
    }

    /**
     * Writes, flushes and closes go straight to a SnappyOutputStream over the same target,
     * bypassing the compressor path of CompressorStream.
     */
    private static class NativeSnappyCompressionOutputStream extends CompressorStream {
        SnappyOutputStream sout;

        public NativeSnappyCompressionOutputStream(OutputStream out, Compressor compressor, int bufferSize) {
            super(out, compressor, bufferSize);
            // The buffer sits between the snappy output and out, so bytes reach out only when sout
            // is flushed or closed.
            sout = new SnappyOutputStream(new BufferedOutputStream(out));
        }

        public NativeSnappyCompressionOutputStream(OutputStream out, Compressor compressor) {
            super(out, compressor);
            sout = new SnappyOutputStream(new BufferedOutputStream(out));
        }

        protected NativeSnappyCompressionOutputStream(OutputStream out) {
            super(out);
            sout = new SnappyOutputStream(new BufferedOutputStream(out));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            sout.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            sout.flush();
        }

        @Override
        public void finish() {
            // do nothing
        }

        /**
         * finish() writes nothing, so compressed data is only complete after flush() or close(); a
         * caller that finishes and keeps the underlying stream open gets a truncated stream.
         */
        @Override
        public void close() throws IOException {
            // closed is set even if sout.close() throws, so a later close() does not try again.
            if (!closed) {
                try {
                    sout.close();
                } finally {
                    closed = true;
                }
            }
        }

    }

    /**
     * The inherited read calls decompress(), which pulls decoded bytes from a SnappyInputStream
     * over the same input, so any Decompressor given to the superclass does no decoding.
     */
    private static class NativeSnappyCompressionInputStream extends DecompressorStream {
        SnappyInputStream sin;

        public NativeSnappyCompressionInputStream(InputStream in, Decompressor decompressor, int bufferSize)
                throws IOException {
            super(in, decompressor, bufferSize);
            sin = new SnappyInputStream(new BufferedInputStream(in));
        }

        public NativeSnappyCompressionInputStream(InputStream in, Decompressor decompressor)
                throws IOException {
            super(in, decompressor);
            sin = new SnappyInputStream(new BufferedInputStream(in));
        }

        protected NativeSnappyCompressionInputStream(InputStream in) throws IOException {
            super(in);
            sin = new SnappyInputStream(new BufferedInputStream(in));
        }

        @Override
        protected int decompress(byte[] b, int off, int len) throws IOException {
            // Returns sin's count unchanged, including -1 at end of stream.
            return sin.read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Only sin is closed; the superclass close and its closed flag are skipped.
            sin.close();
        }

    }

    @Override
    public String getDefaultExtension() {
        return ".snappy";
    }

    /**
     * Configuration key for the switch; an absent key counts as false, keeping SnappyCodec's
     * behaviour.
     */
    public static String IO_COMPRESSION_CODEC_SNAPPY_NATIVE = "io.compression.codec.snappy.native";

    private boolean isNativeSnappyStream() {
        return getConf().getBoolean(IO_COMPRESSION_CODEC_SNAPPY_NATIVE, false);
    }

    @Override
    public Class<? extends Decompressor> getDecompressorType() {
        // Null in flag mode, matching createDecompressor(), since the wrapper streams decode
        // without a Decompressor.
        return isNativeSnappyStream() ? null : super.getDecompressorType();
    }

    @Override
    public Decompressor createDecompressor() {
        return isNativeSnappyStream() ? null: super.createDecompressor();
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in) throws IOException {
        return isNativeSnappyStream() ? new NativeSnappyCompressionInputStream(in) : super.createInputStream(in);
    }

    @Override
    public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor) throws IOException {
        // In flag mode the given decompressor is ignored and the one-argument wrapper constructor
        // is used.
        return isNativeSnappyStream() ? new NativeSnappyCompressionInputStream(in) : super.createInputStream(in, decompressor);
    }

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
        return isNativeSnappyStream() ? new NativeSnappyCompressionOutputStream(out) : super.createOutputStream(out);
    }

    @Override
    public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor) throws IOException {
        // In flag mode the given compressor is ignored; the one-argument constructor takes no
        // buffer size, so CompressorStream's default applies.
        return isNativeSnappyStream() ? new NativeSnappyCompressionOutputStream(out) : super.createOutputStream(out, compressor);
    }

}
