/*
 * Runs MainActivity.convertToWav against Robolectric's fake media extractor and codec, checking
 * the exact bytes of the resulting WAV and the exception thrown for a file without an audio track.
 */
package com.syleza.sondafrik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WavTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packs samples as little-endian 16-bit PCM, the byte order WAV uses.
     */
    private static byte[] shorts(short... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            buffer.putShort(sample);
        }
        return buffer.array();
    }

    @Test
    public void stereoTrackBecomesMonoWav() throws Exception {
        String source = new File(folder.getRoot(), "chant.m4a").getPath();
        // A stereo 8 kHz track of three frames: (100, 300), (-3, -2) and (1000, -1000).
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 2),
                shorts((short) 100, (short) 300, (short) -3, (short) -2, (short) 1000, (short) -1000));
        // a decoder that copies its input gives the track's 16-bit PCM through
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        File wav = new File(folder.getRoot(), "chant.wav");
        MainActivity.convertToWav(source, wav.getPath());

        // The expected file is a 44-byte header with a RIFF size of 42 (50 minus 8), one channel
        // at 8000 Hz, a byte rate of 16000 and a block align of 2 for 16-bit mono, followed by a
        // 6-byte data chunk.
        ByteBuffer expected = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
        expected.put("RIFF".getBytes()).putInt(42).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(6).put(shorts((short) 200, (short) -2, (short) 0));
        assertArrayEquals(expected.array(), Files.readAllBytes(wav.toPath()));
    }

    @Test
    public void fileWithoutAudioTrackThrows() {
        String source = new File(folder.getRoot(), "film.mp4").getPath();
        // The only track is video, so no audio track can be found.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[16]);
        assertThrows(NoSuchElementException.class, () -> MainActivity.convertToWav(source, new File(folder.getRoot(), "film.wav").getPath()));
    }
}
