/*
 * Handles incoming intents, imports shared files, converts audio and produces one location fix for
 * a waiting callback. Each launch or new intent goes to an IntentTask on a new thread.
 * resolveSharedFile copies a foreign content URI into the cache under a 200 MiB cap. convertToWav
 * decodes audio to mono WAV, using writeInt16LE and writeInt32LE for the header.
 * getOrCreateSecretKey reuses or creates an AES-GCM key. requestLocation and
 * onRequestPermissionsResult end in deliverLocation, which consumes pendingCallback so that only
 * the first result reaches it.
 */
package com.syleza.sondafrik;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import unnamed.NamedValue;
import unnamed.ShareResult;
import unnamed.IntentTask;
import unnamed.ListFactory;
import unnamed.LocationTimeout;
import unnamed.FileNames;
import unnamed.BaseActivity;
import unnamed.IntIterator;
import unnamed.FileResult;
import unnamed.IntRange;
import unnamed.IntentOutcome;
import unnamed.LocationCallback;
import unnamed.NullChecks;
import unnamed.LocationListenerImpl;
import unnamed.FileHelper;
import unnamed.MapBuilder;
import unnamed.ListenerHolder;
import unnamed.CloseHelper;

public final class MainActivity
extends BaseActivity
{
    public static final int DEFAULT_STATUS = 0;

    public final int chunkSize;
    /**
     * Holds the callback waiting for a location result. deliverLocation sets it to null before
     * completing it, so any later delivery finds null and returns without effect.
     */
    public LocationCallback pendingCallback;
    public LocationCallback secondaryCallback;
    public boolean ready;
    /**
     * Set to 4201 in the constructor; onRequestPermissionsResult ignores results that carry any
     * other request code.
     */
    public final int permissionRequestCode;
    /**
     * Alias under which getOrCreateSecretKey looks up and creates its key in the Android keystore.
     */
    public final String keyAlias;
    /**
     * Bound to the main looper, so the location timeout runnable posted here runs on the UI thread
     * whichever thread calls requestLocation.
     */
    public final Handler mainHandler;
    /**
     * Last-known fixes this old or older (120000 ms, two minutes) are discarded by
     * requestLocation.
     */
    public final long maxLocationAgeMs;
    /**
     * Delay, 30000 ms, before the LocationTimeout runnable is posted to run on mainHandler.
     */
    public final long locationTimeoutMs;
    public TextToSpeech textToSpeech;
    public FileHelper fileHelper;
    public boolean isBusy;
    public String lastSource;
    public boolean created;

    /**
     * Decodes the first audio track of the source file and writes it as
     * 16-bit mono PCM WAV (channels are averaged).
     */
    public static void convertToWav(String sourcePath, String wavPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(sourcePath);
            int trackCount = extractor.getTrackCount();
            // Iterates track indices 0 to trackCount-1. With trackCount 0 the range 0..-1 yields
            // nothing, so the search below throws NoSuchElementException when no audio track
            // exists.
            IntIterator intIterator = (trackCount <= Integer.MIN_VALUE ? IntRange.EMPTY : new IntRange(0, trackCount - 1, 1)).iterator();
            int track;
            String trackMime;
            // find the first track whose MIME type is audio
            do {
                if (!intIterator.hasNext) {
                    throw new NoSuchElementException("Collection contains no element matching the predicate.");
                }
                track = intIterator.nextInt();
                trackMime = extractor.getTrackFormat(track).getString("mime");
            } while (trackMime == null || !trackMime.startsWith("audio/"));
            // Selecting the track is required so that readSampleData returns samples only from
            // this track.
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            // These initial values come from the container format; a later output-format change
            // overwrites them, and the header uses the final values.
            int sampleRate = format.getInteger("sample-rate");
            int channelCount = format.getInteger("channel-count");
            String mime = format.getString("mime");
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Input stops once end-of-stream is queued, but the loop runs until the decoder emits
            // its own end-of-stream buffer, so frames still inside the codec are drained.
            boolean outputDone = false;
            boolean inputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    // The timeout is 10000 microseconds (10 ms). A negative index means no free
                    // input buffer, and the loop moves on to poll output.
                    int inputIndex = codec.dequeueInputBuffer(10000L);
                    if (inputIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            // end of stream
                            codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, 10000L);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // output format changed
                    sampleRate = codec.getOutputFormat().getInteger("sample-rate");
                    channelCount = codec.getOutputFormat().getInteger("channel-count");
                    // Skips output handling for this pass; the next iteration resumes feeding
                    // input and dequeuing output.
                    continue;
                }
                if (outputIndex >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(outputIndex).order(ByteOrder.LITTLE_ENDIAN);
                    // Treats the output as 16-bit interleaved samples: info.size 4096 with stereo
                    // gives 2048 shorts, 1024 frames and 2048 mono bytes. A trailing partial frame
                    // fails the next > sampleCount check and is dropped.
                    int sampleCount = info.size / 2;
                    int position = 0;
                    while (true) {
                        int next = position + channelCount;
                        if (next > sampleCount) {
                            break;
                        }
                        int sum = 0;
                        for (int channel = 0; channel < channelCount; channel++) {
                            // Absolute reads at byte offset (position + channel) * 2 + info.offset
                            // leave the buffer's position untouched.
                            sum += buffer.getShort((position + channel) * 2 + info.offset);
                        }
                        // Integer division truncates toward zero. For example, samples 3 and -4
                        // give -1 / 2 = 0.
                        int mono = sum / channelCount;
                        // Writes the low byte then the high byte. Masking keeps negative values
                        // correct: -1 is written as FF FF.
                        pcm.write(mono & 255);
                        pcm.write(mono >> 8 & 255);
                        position = next;
                    }
                    // Returns the buffer to the codec; without this the decoder runs out of output
                    // buffers and stalls.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                }
            }
            codec.stop();
            // The whole decoded PCM stream is kept in memory, so the data size is known before the
            // header is written.
            byte[] data = pcm.toByteArray();
            DataOutputStream output = new DataOutputStream(new FileOutputStream(wavPath));
            try {
                output.writeBytes("RIFF");
                // RIFF size is data length + 36: 4 bytes for "WAVE", 24 for the fmt chunk with its
                // header, and 8 for the data chunk header.
                writeInt32LE(output, data.length + 36);
                output.writeBytes("WAVE");
                output.writeBytes("fmt ");
                // The fmt chunk body is 16 bytes: format tag 1 (PCM), one channel, sample rate,
                // byte rate, block align and bits per sample.
                writeInt32LE(output, 16);
                // PCM format, one channel
                writeInt16LE(output, 1);
                writeInt16LE(output, 1);
                writeInt32LE(output, sampleRate);
                // byte rate, block align, bits per sample
                writeInt32LE(output, sampleRate * 2);
                writeInt16LE(output, 2);
                writeInt16LE(output, 16);
                output.writeBytes("data");
                writeInt32LE(output, data.length);
                output.write(data);
            } catch (Throwable t) {
                // On failure, the stream and the pending throwable go to closeFinally before
                // rethrowing; on success the stream is closed after the block.
                CloseHelper.closeFinally(output, t);
                throw t;
            }
            output.close();
        } finally {
            // Runs on every exit, including the no-audio-track exception, so the codec is released
            // only if it was created and the extractor is always released.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    public final SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        SecretKey existing = null;
        // An AndroidKeyStore instance must be loaded, with null, before entries can be read.
        keyStore.load(null);
        String alias = this.keyAlias;
        // Read with no password. An entry under the alias that is not a SecretKey counts as
        // absent, and a new key is generated under the same alias.
        Key key = keyStore.getKey(alias, null);
        if (key instanceof SecretKey) {
            existing = (SecretKey) key;
        }
        if (existing != null) {
            return existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is limited to encryption and decryption with GCM, NoPadding and 256 bits, so any
        // cipher using it must match these parameters.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return generator.generateKey();
    }

    /**
     * Copies a file shared or opened from another app into the cache directory.
     */
    public final ShareResult resolveSharedFile(Intent intent) {
        File file = null;
        // A null intent, or an action other than SEND or VIEW, leaves uri null and ends in FAILED.
        String action = intent != null ? intent.getAction() : null;
        Uri uri;
        if (action != null) {
            // SEND takes its URI from the stream extra, VIEW from the intent data.
            switch (action) {
            case "android.intent.action.SEND":
                uri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                break;
            case "android.intent.action.VIEW":
                uri = intent.getData();
                break;
            default:
                uri = null;
            }
        } else {
            uri = null;
        }

        // URIs using the app's own scheme are not copied and fall through to FAILED.
        if (uri != null && !NullChecks.areEqual(uri.getScheme(), "sondafrik")) {
            String scheme = uri.getScheme();
            String authority = uri.getAuthority();
            String packageName = getPackageName();
            // only accept content from other apps' providers
            if (NullChecks.areEqual(scheme, "content") && authority != null && !authority.equals(packageName)
                    && !authority.startsWith(packageName.concat("."))) {
                try {
                    // Fallback display name, used when the provider returns no row or a null name.
                    String name = "projet.sondafrik";
                    // -1 marks an unknown size; the check before copying then passes, and only the
                    // running byte count enforces the limit.
                    long size = -1L;
                    Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                if (!cursor.isNull(0)) {
                                    name = cursor.getString(0);
                                }
                                if (!cursor.isNull(1)) {
                                    size = cursor.getLong(1);
                                }
                            }
                        } catch (Throwable t) {
                            CloseHelper.closeFinally(cursor, t);
                            throw t;
                        }
                        cursor.close();
                    }
                    // 209715200 is 200 × 1024 × 1024 bytes. A reported size above this is rejected
                    // before anything is written.
                    if (size > 209715200L) {
                        return IntentOutcome.REJECTED;
                    }
                    File directory = new File(getCacheDir(), "recus");
                    directory.mkdirs();
                    // The name is passed through FileNames.sanitize; a second file with the same
                    // name replaces the earlier copy.
                    file = new File(directory, FileNames.sanitize(name));
                    InputStream input = getContentResolver().openInputStream(uri);
                    if (input == null) {
                        return IntentOutcome.FAILED;
                    }
                    boolean withinLimit = true;
                    try {
                        FileOutputStream output = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[65536];
                            long total = 0L;
                            while (true) {
                                int n = input.read(buf);
                                if (n < 0) {
                                    break;
                                }
                                total += n;
                                // The total is checked before writing, so the chunk that crosses
                                // the limit is never written; the partial file is deleted
                                // afterwards.
                                if (total > 209715200L) {
                                    withinLimit = false;
                                    break;
                                }
                                output.write(buf, 0, n);
                            }
                        } catch (Throwable t) {
                            CloseHelper.closeFinally(output, t);
                            throw t;
                        }
                        output.close();
                    } catch (Throwable t) {
                        CloseHelper.closeFinally(input, t);
                        throw t;
                    }
                    input.close();
                    if (withinLimit) {
                        // Success returns the absolute path of the cached copy.
                        return new FileResult(file.getAbsolutePath());
                    }
                    file.delete();
                    return IntentOutcome.REJECTED;
                } catch (Exception e) {
                    // Any exception from the query, stream opening or copy deletes the partial
                    // file, if one was named, and the method returns FAILED.
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        }

        return IntentOutcome.FAILED;
    }

    public MainActivity() {
        super();
        this.permissionRequestCode = 4201;
        this.locationTimeoutMs = 30000L;
        this.maxLocationAgeMs = 120000L;
        // Configuration fixed at construction; the handler targets the main looper whichever
        // thread builds the activity.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.keyAlias = "sondafrik_session";
        this.chunkSize = 12;
    }

    public static final void writeInt32LE(DataOutputStream stream, int v) throws IOException {
        writeInt16LE(stream, v & 0xFFFF);
        writeInt16LE(stream, v >> 16 & 0xFFFF);
    }

    public static final void writeInt16LE(DataOutputStream stream, int v) throws IOException {
        stream.write(v & 255);
        stream.write(v >> 8 & 255);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        // The launch intent is handed to IntentTask with flag 1; onNewIntent passes later intents
        // with flag 0.
        this.created = true;
        new Thread(new IntentTask(this, startIntent, 1)).start();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        new Thread(new IntentTask(this, intent, 0)).start();
    }

    @Override
    public final void onDestroy() {
        // Shutting down releases the speech engine; clearing the field leaves no reference to the
        // shut-down instance.
        TextToSpeech tts = this.textToSpeech;
        if (tts != null) {
            tts.shutdown();
        }
        this.textToSpeech = null;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != this.permissionRequestCode) {
            return;
        }
        // One granted entry is enough to continue; for example, coarse granted and fine denied
        // proceeds. An empty result array, as from a cancelled request, delivers null.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                this.requestLocation();
                return;
            }
        }
        this.deliverLocation(null);
    }

    /**
     * Delivers the most accurate recent last-known location, or listens for
     * updates until one arrives or the timeout fires.
     */
    public final void requestLocation() {
        // "location" is the value of Context.LOCATION_SERVICE.
        LocationManager manager = (LocationManager) this.getSystemService("location");
        try {
            // Providers are checked in the order gps, network; that order decides ties later.
            Iterable<String> providers = ListFactory.listOf(new String[]{"gps", "network"});
            ArrayList<String> enabled = new ArrayList<>();
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    enabled.add(provider);
                }
            }
            // With no enabled provider the callback receives null at once, and no listener is
            // registered.
            if (enabled.isEmpty()) {
                this.deliverLocation(null);
                return;
            }
            ArrayList<Location> known = new ArrayList<>();
            for (String provider : enabled) {
                Location lastKnown = manager.getLastKnownLocation(provider);
                if (lastKnown != null) {
                    known.add(lastKnown);
                }
            }
            ArrayList<Location> recent = new ArrayList<>();
            for (Location candidate : known) {
                // Age is measured against the wall clock. A fix 90 s old is kept; one 120 s old or
                // older is dropped.
                if (System.currentTimeMillis() - candidate.getTime() < maxLocationAgeMs) {
                    recent.add(candidate);
                }
            }
            // pick the one with the smallest accuracy radius
            Iterator<Location> iterator = recent.iterator();
            Location best;
            if (!iterator.hasNext()) {
                best = null;
            } else {
                best = iterator.next();
                if (iterator.hasNext()) {
                    // A fix without accuracy counts as Float.MAX_VALUE, so any fix with accuracy
                    // beats it. The strict comparison keeps the earlier fix on a tie.
                    float minAccuracy = best.hasAccuracy() ? best.getAccuracy() : Float.MAX_VALUE;
                    do {
                        Location candidate = iterator.next();
                        float accuracy;
                        if (candidate.hasAccuracy()) {
                            accuracy = candidate.getAccuracy();
                        } else {
                            accuracy = Float.MAX_VALUE;
                        }
                        if (Float.compare(minAccuracy, accuracy) > 0) {
                            best = candidate;
                            minAccuracy = accuracy;
                        }
                    } while (iterator.hasNext());
                }
            }
            if (best != null) {
                this.deliverLocation(best);
                return;
            }
            // The holder exists before the listener because the timeout is built first and needs a
            // reference that is filled with the listener afterwards.
            ListenerHolder holder = new ListenerHolder();
            LocationTimeout timeout = new LocationTimeout(manager, holder, this, 0);
            holder.value = new LocationListenerImpl(this, timeout, manager);
            for (String provider : enabled) {
                // minTime 0 and minDistance 0 request every update; the same listener serves each
                // enabled provider, and callbacks arrive on the main looper.
                manager.requestLocationUpdates(provider, 0L, 0.0F, holder.value, Looper.getMainLooper());
            }
            mainHandler.postDelayed(timeout, locationTimeoutMs);
        } catch (SecurityException e) {
            this.deliverLocation(null);
        }
    }

    public final void deliverLocation(Location location) {
        LocationCallback cb = this.pendingCallback;
        if (cb == null) {
            return;
        }
        // Clearing the field before calling complete makes any later call, such as from a listener
        // or the timeout, return early.
        this.pendingCallback = null;
        if (location == null) {
            cb.complete(null);
            return;
        }
        Double latitude = location.getLatitude();
        NamedValue latitudeValue = new NamedValue("latitude", latitude);
        Double longitude = location.getLongitude();
        NamedValue longitudeValue = new NamedValue("longitude", longitude);
        // The float accuracy is widened to Double; it is null when the fix has none. The map holds
        // the keys latitude, longitude and precision.
        Double precision = location.hasAccuracy() ? Double.valueOf(location.getAccuracy()) : null;
        cb.complete(MapBuilder.mapOf(latitudeValue, longitudeValue, new NamedValue("precision", precision)));
    }
}
