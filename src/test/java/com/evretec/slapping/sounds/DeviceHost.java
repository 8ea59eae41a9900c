/*
 * Fills in device behaviour that Robolectric's context lacks, so the app's services, screen and
 * media code can run in tests. Starts and binds are posted to the main looper, where a service is
 * created on first use and kept in a static map until it stops itself. step, idle and runUntil
 * drive that looper and destroy stopped services in the same round. The static state belongs to
 * one application and is cleared when Robolectric hands out a new one, so each test starts empty.
 * setUp must run before a test touches storage, MediaStore, local broadcasts or asset playback.
 */
package com.evretec.slapping.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of an Android device that Robolectric leaves out, for the example and the tests. As a
 * shadow of every context (robolectric.properties names it), it runs the app's services: a started
 * intent reaches the service's onStartCommand and a bind gets the service's binder, both on the
 * main thread, and a service that stops itself is destroyed. It also grants the manifest's
 * permissions, mounts external storage, keeps MediaStore as it is for a targetSdk-28 app, knows
 * the WAV type and gives the asset sounds their media info, read from their WAV headers and tags.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceHost extends ShadowContextImpl {
    /**
     * Keyed by component, so a second start or bind of the same class reaches the same instance.
     */
    private static final Map<ComponentName, Service> services = new HashMap<>();
    /**
     * The start id of each service's latest start, compared with its stop id to decide whether a
     * stopSelf still applies.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Every started intent, kept for startCount.
     */
    private static final List<Intent> started = new ArrayList<>();
    private static Application application;
    /**
     * Shared by all services and never reset, so ids only grow, even across tests.
     */
    private static int startId;

    @Implementation
    protected ComponentName startService(final Intent intent) {
        return start(intent);
    }

    @Implementation
    protected ComponentName startForegroundService(final Intent intent) {
        return start(intent);
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
        final ComponentName component = intent.getComponent();
        // The binder is fetched inside the posted task, so the connection hears of it only when
        // the looper runs, as on a device.
        onMainThread(() -> connection.onServiceConnected(component, service(component).onBind(intent)));
        return true;
    }

    @Implementation
    protected void unbindService(final ServiceConnection connection) {
    }

    private static ComponentName start(final Intent intent) {
        final ComponentName component = intent.getComponent();
        // Called first, so a new test's application clears the previous test's services before
        // this intent is recorded.
        services();
        started.add(intent);
        onMainThread(() -> {
            Service service = service(component);
            // Recorded before onStartCommand, so a stopSelf with this id made during that call
            // already matches.
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        });
        return component;
    }

    /** The running services of this test's application. */
    private static Map<ComponentName, Service> services() {
        // A changed application object marks a new test. The old test's services are dropped
        // without onDestroy.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            lastStartIds.clear();
            started.clear();
        }
        return services;
    }

    /** The component's service, created on first use (without the looper run of create()). */
    private static Service service(final ComponentName component) {
        Service service = services().get(component);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class))
                        .get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No service " + component, e);
            }
            services.put(component, service);
            service.onCreate();
        }
        return service;
    }

    /**
     * MediaStore as a device keeps it for an app with legacy storage (targetSdk 28): an entry names
     * its file in _data. Robolectric's own fake only takes entries the scoped-storage way.
     */
    public static final class LegacyMediaStore extends ContentProvider {
        static final List<ContentValues> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            entries.add(new ContentValues(values));
            // Ids start at 1 and equal the entry's position plus one, and entry reverses that: the
            // first insert gives id 1 and index 0.
            return ContentUris.withAppendedId(uri, entries.size());
        }

        /** The values of the entry that the uri names. */
        public static ContentValues entry(final Uri uri) {
            return entries.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
            // Opens the file named in _data read-only, whatever mode was asked for.
            return ParcelFileDescriptor.open(new File(entry(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection,
                            final String[] selectionArgs, final String sortOrder) {
            return null;
        }

        @Override
        public String getType(final Uri uri) {
            return null;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection,
                          final String[] selectionArgs) {
            return 0;
        }
    }

    /** How many times the app started a service of that class. */
    public static long startCount(final Class<? extends Service> serviceClass) {
        // Counts starts since the current test began, including repeats of the same intent.
        return started.stream().filter(intent -> intent.getComponent().getClassName().equals(serviceClass.getName()))
                .count();
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T running(final Class<T> serviceClass) {
        // Null until a start or bind creates the service, and null again after stopServices
        // destroys it.
        return serviceClass.cast(services().get(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass)));
    }

    private static void onMainThread(final Runnable task) {
        // Posting means nothing runs until the looper is stepped, so a start made inside a service
        // callback runs after that callback returns.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Destroys each service that stopped itself with no later start, as Android would.
     */
    private static void stopServices() {
        services().values().removeIf(service -> {
            // A stop id of 0 always stops the service. Any other id must equal the latest start
            // id, so a stopSelf for an older start leaves a service that was started again
            // running.
            int stopId = shadowOf(service).getStopSelfId();
            boolean stopped = shadowOf(service).isStoppedBySelf()
                    && (stopId == 0 || stopId == lastStartIds.get(service));
            if (stopped) {
                // Removed from the map as it is destroyed, so running returns null afterwards.
                service.onDestroy();
            }
            return stopped;
        });
    }

    /**
     * Grants the manifest's permissions, mounts external storage, sets up MediaStore, knows the
     * WAV type and gives each asset sound its media info. Call it first.
     */
    public static void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Grants everything the manifest requests, so runtime permission checks pass.
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each test is a new process of the app, so its local broadcasts start with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LegacyMediaStore.entries.clear();
        // Registered fresh each time with the entries cleared just before, so inserted ids restart
        // at 1.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // An asset's descriptor points into the app's package at the asset's offset, so the offset
        // names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Only top-level assets ending in .wav.
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".wav")) {
                describeWav(app, name);
            }
        }
    }

    private static void describeWav(final Application app, final String name) throws IOException {
        DataSource source;
        try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
            // The asset's descriptor and offset pass through the transform above. That yields the
            // key ShadowMediaPlayer and ShadowMediaMetadataRetriever look up when the app sets
            // that asset's descriptor as a data source.
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(name)) {
            in.transferTo(bytes);
        }
        ByteBuffer wav = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Starts at 1, so a data chunk that comes before fmt still divides without error.
        int byteRate = 1;
        // Skips the 12-byte RIFF header: the RIFF id, the total size and the WAVE form type.
        wav.position(12);
        while (wav.remaining() >= 8) {
            String chunk = new String(bytes.toByteArray(), wav.position(), 4, StandardCharsets.US_ASCII);
            int size = wav.getInt(wav.position() + 4);
            int body = wav.position() + 8;
            if (chunk.equals("fmt ")) {
                // The byte rate sits 8 bytes into fmt, after the format, channel count and sample
                // rate.
                byteRate = wav.getInt(body + 8);
            } else if (chunk.equals("data")) {
                // Duration in ms is the data size times 1000 over the byte rate: 88,200 bytes at
                // 44,100 bytes per second give 2000 ms.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(size * 1000 / byteRate, 0));
            } else if (chunk.equals("LIST")) {
                // body + 4 skips the list type before the first sub-chunk.
                readTags(bytes.toByteArray(), body + 4, body + size, source);
            }
            // RIFF pads odd-sized chunks with one byte, so a chunk of size 5 is followed by the
            // next header 14 bytes after its own start.
            wav.position(body + size + (size & 1));
        }
    }

    /** The RIFF INFO tags as the retriever's title, artist, album and year. */
    private static void readTags(final byte[] wav, final int from, final int to, final DataSource source) {
        // RIFF INFO ids mapped to the retriever keys that TrackInfoTask.readTags asks for.
        Map<String, Integer> keys = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
                "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = from; at + 8 <= to; ) {
            String tag = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = buffer.getInt(at + 4);
            // All NUL bytes, such as terminators, are removed from the value.
            String value = new String(wav, at + 8, size, StandardCharsets.UTF_8).replace("\0", "");
            if (keys.containsKey(tag)) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys.get(tag), value);
            }
            // The same even-padding step as the chunk walk.
            at += 8 + size + (size & 1);
        }
    }

    /** Launches the app's launcher activity as Android would, and lets its start run. */
    public static <T extends Activity> ActivityController<T> launch(final Class<T> activityClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Then idles, so work posted during launch, such as service binds, completes before the
        // caller continues.
        idle();
        return controller;
    }

    /**
     * Runs the main looper and the services, with the background threads running meanwhile, until
     * the main looper had nothing to do for 300 ms.
     */
    public static void idle() {
        // Each step that found pending work restarts the 300 ms quiet window; steps with none let
        // it run out.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * Runs the main looper and the services, with the background threads running meanwhile, until
     * the condition holds or the time is up.
     *
     * @return whether the condition holds
     */
    public static boolean runUntil(final BooleanSupplier condition, final long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            step();
        }
        // Checked again after the loop, so a condition that became true at the deadline still
        // counts.
        return condition.getAsBoolean();
    }

    /** One round: the main looper's due tasks, then the services that stopped themselves. */
    private static boolean step() {
        // Read before idle runs the tasks, so the result tells the caller whether work was done
        // this round.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        stopServices();
        try {
            // The pause gives background threads, such as the HTTP server and download workers,
            // time to progress between rounds.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return busy;
    }
}
