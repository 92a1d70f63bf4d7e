package com.valvovel.flowmind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SafFileBridgeTest {
    private static final String AUTHORITY = "com.valvovel.test.tree";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicBoolean lease = new AtomicBoolean(true);
    private final List<JSONObject> replies = new ArrayList<>();
    private SafFileBridge bridge;
    private File dir;

    /** A document tree over one folder: "root" is the folder, "root/NAME" its entries. */
    public static final class TreeProvider extends DocumentsProvider {
        private File file(String id) {
            File dir = new File(getContext().getFilesDir(), "tree");
            return id.equals("root") ? dir : new File(dir, id.substring(5));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[0]); }

        @Override public Cursor queryDocument(String id, String[] projection) {
            return rows(projection, new File[] {file(id)});
        }

        @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
            return rows(projection, file(parent).listFiles());
        }

        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String createDocument(String parent, String mime, String name) {
            try {
                return new File(file(parent), name).createNewFile() ? "root/" + name : null;
            } catch (IOException e) {
                return null;
            }
        }

        @Override public void deleteDocument(String id) { file(id).delete(); }
        @Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }

        private static Cursor rows(String[] projection, File[] files) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Arrays.sort(files);
            for (File f : files) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, "root/" + f.getName())
                        .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR
                                : f.getName().endsWith(".txt") ? "text/plain" : null)
                        .add(Document.COLUMN_SIZE, f.length());
            }
            return cursor;
        }
    }

    /** Robolectric's resolver calls the pre-O query form, which DocumentsProvider refuses: pass it on. */
    private static final class Front extends ContentProvider {
        private final TreeProvider tree;
        Front(TreeProvider tree) { this.tree = tree; }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return tree.query(uri, projection, (Bundle) null, null);
        }
        @Override public Bundle call(String method, String arg, Bundle extras) { return tree.call(method, arg, extras); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return tree.openFile(uri, mode);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void tree() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Front front = new Front(Robolectric.buildContentProvider(TreeProvider.class).create(info).get());
        front.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, front);
        dir = new File(context.getFilesDir(), "tree");
        new File(dir, "sub").mkdirs();
        new File(dir, "bad\\name").createNewFile();
        new File(dir, "a.txt").createNewFile();
        byte[] big = new byte[70_000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        Files.write(new File(dir, "b.bin").toPath(), big);
        SafFileBridge.saveTreeUri(context, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"));
        bridge = new SafFileBridge(context);
    }

    @Test
    public void listAndReadInChunks() throws Exception {
        handle(request("list", ""));
        assertEquals(new JSONArray("[{\"name\":\"a.txt\",\"size_bytes\":0,\"mime_type\":\"text/plain\"},"
                + "{\"name\":\"b.bin\",\"size_bytes\":70000,\"mime_type\":\"application/octet-stream\"}]").toString(),
                replies.get(0).getJSONArray("files").toString());
        replies.clear();
        handle(request("read", "b.bin"));
        assertEquals(3, replies.size());
        int[] sizes = {32_768, 32_768, 4_464};
        for (int i = 0; i < 3; i++) {
            JSONObject chunk = replies.get(i);
            assertEquals(i, chunk.getInt("sequence"));
            assertEquals(sizes[i], Base64.decode(chunk.getString("data_base64"), Base64.NO_WRAP).length);
            assertEquals(i == 2, chunk.getBoolean("eof"));
            assertEquals(i == 2, chunk.has("sha256"));
        }
        assertEquals(EngineMedia.sha256(Files.readAllBytes(new File(dir, "b.bin").toPath())),
                replies.get(2).getString("sha256"));
        replies.clear();
        handle(request("export", "a.txt"));
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).getBoolean("eof"));
        assertEquals(0, replies.get(0).getInt("size_bytes"));
    }

    @Test
    public void importInSequenceWithChecksumAndNameConflict() throws Exception {
        String directory = handle(request("open", "c.txt")).getString("directory_id");
        assertEquals(EngineMedia.sha256(EngineMedia.utf8(SafFileBridge.treeUri(context).toString())), directory);
        assertEquals("SEQUENCE_MISMATCH", error(chunk(directory, "x1", 1, "hello ", false)));
        assertEquals(1, handle(chunk(directory, "x1", 0, "hello ", false)).getInt("next_sequence"));
        assertEquals("SEQUENCE_MISMATCH", error(chunk(directory, "x1", 0, "hello ", false)));
        assertEquals("TRANSFER_SCOPE_MISMATCH", error(chunk(directory, "x1", 1, "world", true).put("call_id", "c2")));
        JSONObject stored = handle(chunk(directory, "x1", 1, "world", true)
                .put("size_bytes", 11).put("sha256", EngineMedia.sha256(EngineMedia.utf8("hello world"))));
        assertEquals("stored", stored.getString("claimed"));
        assertEquals("hello world", new String(Files.readAllBytes(new File(dir, "c.txt").toPath()), StandardCharsets.UTF_8));
        // The stored name comes after the first 100 entries.
        for (int i = 0; i < 100; i++) new File(dir, String.format("a%03d.txt", i)).createNewFile();
        JSONObject again = chunk(directory, "x2", 0, "hi", true).put("size_bytes", 2)
                .put("sha256", EngineMedia.sha256(EngineMedia.utf8("hi")));
        assertEquals("NAME_CONFLICT", error(again));
        assertEquals("CHECKSUM_MISMATCH", error(again.put("name", "d.txt").put("size_bytes", 3)));
        assertFalse(new File(dir, "d.txt").exists());
        assertArrayEquals(new String[0], context.getCacheDir().list((d, name) -> name.endsWith(".part")));
    }

    @Test
    public void rejections() throws Exception {
        String directory = handle(request("open", "c.txt")).getString("directory_id");
        assertEquals("BAD_REQUEST", error(request("list", "").put("request_id", "bad id")));
        assertEquals("GRANT_DENIED", error(request("list", "").put("capability", "phone.files.v2")));
        assertEquals("GRANT_DENIED", error(request("list", "").put("expires_at_ms", System.currentTimeMillis())));
        assertEquals("GRANT_DENIED", error(request("list", "").put("attempt_epoch", 0)));
        assertEquals("STALE_INSTANCE", error(request("list", "").put("tunnel_generation", 8)));
        assertEquals("STALE_INSTANCE", error(request("list", "").put("daemon_instance_id", "other")));
        assertEquals("OP_UNSUPPORTED", error(request("delete", "a.txt")));
        for (String name : new String[] {"..", "a/b", "a\\b", "a\u0007", "x".repeat(129), ""}) {
            assertEquals(name, "PATH_DENIED", error(request("read", name)));
        }
        assertEquals("NOT_FOUND", error(request("read", "sub")));
        assertEquals("DIRECTORY_CHANGED", error(chunk("0".repeat(64), "x1", 0, "a", false)));
        assertEquals("BAD_REQUEST", error(chunk(directory, "bad id", 0, "a", false)));
        assertEquals("BAD_CHUNK", error(chunk(directory, "x1", 0, "a", false).put("data_base64", "A")));
        assertEquals("EMPTY_CHUNK", error(chunk(directory, "x1", 0, "", false)));
        assertEquals("CHUNK_TOO_LARGE", error(chunk(directory, "x1", 0, "x".repeat(32 * 1024 + 1), false)));
        lease.set(false);
        assertEquals("STALE_SESSION", error(request("list", "")));
        SafFileBridge.clearTreeUri(context);
        assertEquals("DIRECTORY_NOT_GRANTED", error(request("delete", "a.txt")));
        assertTrue(FileAccessPolicy.validRequestId("x".repeat(96)));
        assertFalse(FileAccessPolicy.validRequestId("x".repeat(97)));
        assertTrue(FileAccessPolicy.validName("x".repeat(128)));
        assertTrue(FileAccessPolicy.expectedSequence(2, 2));
        assertFalse(FileAccessPolicy.expectedSequence(-1, -1));
    }

    private JSONObject request(String op, String name) throws Exception {
        return new JSONObject().put("request_id", "r1").put("op", op).put("name", name)
                .put("capability", "phone.files.v1").put("tunnel_generation", 9).put("daemon_instance_id", "inst")
                .put("task_id", "t").put("attempt_id", "a").put("call_id", "c").put("session_epoch", 1)
                .put("attempt_epoch", 1).put("expires_at_ms", System.currentTimeMillis() + 60_000);
    }

    private JSONObject chunk(String directory, String transfer, int sequence, String data, boolean last)
            throws Exception {
        return request("import", "c.txt").put("directory_id", directory).put("transfer_id", transfer)
                .put("sequence", sequence).put("final", last)
                .put("data_base64", Base64.encodeToString(EngineMedia.utf8(data), Base64.NO_WRAP));
    }

    private JSONObject handle(JSONObject request) throws Exception {
        bridge.handle(request, 9, "inst", lease::get, replies::add);
        return replies.get(replies.size() - 1);
    }

    private String error(JSONObject request) throws Exception {
        JSONObject reply = handle(request);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }
}
