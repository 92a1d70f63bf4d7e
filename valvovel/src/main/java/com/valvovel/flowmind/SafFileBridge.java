/*
 * Bridges JSON file requests from a remote daemon to one document tree that the user picked
 * through the Storage Access Framework, whose URI is kept in shared preferences. handle is the
 * single entry point: it drops stale staged imports, checks the request's grant envelope and
 * lease, then dispatches to list, read, chunked import or open. Every reply goes through the
 * ReplySink, and each operation re-checks the lease before it acts or sends. Imports build up
 * chunk by chunk in a cache temp file tracked in the staging map. Only once a final chunk passes a
 * size and SHA-256 check is the file copied into the tree, read back and confirmed.
 */
package com.valvovel.flowmind;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serves daemon-granted file requests (list, read, import, open) against the user-selected SAF document tree. */
final class SafFileBridge {
  /**
   * Name of the private preferences file that holds the chosen tree URI under KEY_TREE_URI.
   */
  private static final String PREFS = "saf_file_bridge";
  private static final String KEY_TREE_URI = "tree_uri";
  /**
   * Projection for children(); the order does not matter because columns are looked up by name.
   */
  private static final String[] COLUMNS = { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE };
  /**
   * Application context, used for every content resolver, preferences and cache-dir call below.
   */
  private final Context context;
  /**
   * Staged imports keyed by transfer_id. Reads and writes of the map and of nextSequence are done
   * while holding this map's monitor, separately from the method lock on importChunk.
   */
  private final Map<String, StagedImport> staging = new HashMap<>();

  SafFileBridge(Context context) { this.context = context.getApplicationContext(); }

  /**
   * A null URI is stored as an empty string, which treeUri reads back as no tree.
   */
  static void saveTreeUri(Context context, Uri uri) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TREE_URI, uri == null ? "" : uri.toString()).apply(); }
  static void clearTreeUri(Context context) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TREE_URI).apply(); }
  /**
   * Returns null for both a missing key and the empty string that saveTreeUri writes for null.
   */
  static Uri treeUri(Context context) { String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TREE_URI, ""); return value == null || value.isEmpty() ? null : Uri.parse(value); }
  static boolean hasTree(Context context) { return treeUri(context) != null; }
  /**
   * Shows the tree's document id when it parses. It returns one fixed label when no tree is stored
   * and another when getTreeDocumentId throws.
   */
  static String displayName(Context context) { Uri uri = treeUri(context); if (uri == null) return "未选择"; try { return DocumentsContract.getTreeDocumentId(uri); } catch (Exception ignored) { return "已选择目录"; } }

  /**
   * Validates one request, then replies through sink with exactly one error or result message;
   * read instead sends a run of chunk messages. generation and instanceId identify the current
   * tunnel and daemon, and insideLease is polled again before each step that touches data.
   */
  void handle(JSONObject request, long generation, String instanceId, BooleanSupplier insideLease, ReplySink sink) throws Exception {
    String requestId = request.optString("request_id", ""), op = request.optString("op", "");
    Uri root = treeUri(context);
    // Staged imports of another tunnel generation or daemon instance can never be continued, nor can
    // any once the lease has lapsed, so their temp files go now, as importChunk's own discards do.
    boolean leased = insideLease.getAsBoolean(); synchronized (staging) { for (Iterator<StagedImport> it = staging.values().iterator(); it.hasNext(); ) { StagedImport staged = it.next(); if (!leased || staged.binding.tunnelGeneration != generation || !constantTime(instanceId, staged.binding.instance)) { it.remove(); staged.part.delete(); } } }
    // The policy gets the request id, op, capability, both tunnel generations, the claimed
    // instance id, whether it matches instanceId in constant time, and whether a tree exists. An
    // empty string means accepted.
    String reject = FileAccessPolicy.rejectReason(requestId, op, request.optString("capability", ""), request.optLong("tunnel_generation", -1), generation, request.optString("daemon_instance_id", ""), constantTime(instanceId, request.optString("daemon_instance_id", "")), root != null);
    // A malformed or expired grant envelope overrides any other reason, so such requests always
    // fail with GRANT_DENIED.
    if (!validGrantEnvelope(request)) reject = "GRANT_DENIED";
    // When the policy accepts but the lease has lapsed, the reply is STALE_SESSION rather than an
    // empty reason.
    if (!reject.isEmpty() || !insideLease.getAsBoolean()) { sink.send(error(requestId, op, reject.isEmpty() ? "STALE_SESSION" : reject)); return; }
    // list is dispatched before the name check, so it needs no name field.
    if ("list".equals(op)) { list(requestId, root, insideLease, sink); return; }
    String name = request.optString("name", "");
    // Checked once here so that read, export, import and open all receive a name the policy
    // accepts.
    if (!FileAccessPolicy.validName(name)) { sink.send(error(requestId, op, "PATH_DENIED")); return; }
    // export is served by the same read path, but its replies carry op "read".
    if ("read".equals(op) || "export".equals(op)) read(requestId, name, root, request, insideLease, sink);
    else if ("import".equals(op)) {
      // directory_id must equal the SHA-256 of the current tree URI, the value open returns. A
      // client that opened the directory before the user picked another tree is refused before any
      // chunk is staged.
      if (!constantTime(directoryId(root), request.optString("directory_id", ""))) { sink.send(error(requestId, "import", "DIRECTORY_CHANGED")); return; }
      importChunk(requestId, name, root, request, insideLease, sink);
    } else if ("open".equals(op)) sink.send(new JSONObject().put("request_id", requestId).put("op", "open").put("ok", true).put("claimed", "requested").put("directory_id", directoryId(root)));
    else sink.send(error(requestId, op, "OP_UNSUPPORTED"));
  }

  /**
   * Chunks must arrive with sequence 0, 1, 2 and so on under one transfer_id. Sequence 0 creates
   * the temp file. Each non-final chunk is answered with next_sequence. For example, after chunks
   * 0 and 1 the reply says 2, and any other number sent next fails with SEQUENCE_MISMATCH. Only a
   * chunk flagged final may be empty.
   */
  private synchronized void importChunk(String requestId, String name, Uri root, JSONObject request, BooleanSupplier insideLease, ReplySink sink) throws Exception {
    String transfer = request.optString("transfer_id", ""); int sequence = request.optInt("sequence", -1);
    if (!FileAccessPolicy.validRequestId(transfer) || sequence < 0) { sink.send(error(requestId, "import", "BAD_REQUEST")); return; }
    byte[] chunk; try { chunk = Base64.decode(request.getString("data_base64"), Base64.NO_WRAP); } catch (Exception ignored) { sink.send(error(requestId, "import", "BAD_CHUNK")); return; }
    if (chunk.length > FileAccessPolicy.CHUNK_BYTES) { sink.send(error(requestId, "import", "CHUNK_TOO_LARGE")); return; }
    if (chunk.length == 0 && !request.optBoolean("final", false)) { sink.send(error(requestId, "import", "EMPTY_CHUNK")); return; }
    // A transfer is bound to the task, attempt, call, instance, name, both epochs and the tunnel
    // generation of its first chunk. A later chunk that differs in any of these is refused without
    // discarding the staged data.
    TransferBinding binding = TransferBinding.from(request, name); StagedImport staged; synchronized (staging) { staged = staging.get(transfer); if (staged == null) { if (sequence != 0) { sink.send(error(requestId, "import", "SEQUENCE_MISMATCH")); return; } staged = new StagedImport(File.createTempFile("valvovel-file-", ".part", context.getCacheDir()), binding); staging.put(transfer, staged); } else if (!staged.binding.equals(binding)) { sink.send(error(requestId, "import", "TRANSFER_SCOPE_MISMATCH")); return; } else if (staged.nextSequence != sequence) { sink.send(error(requestId, "import", "SEQUENCE_MISMATCH")); return; } }
    File part = staged.part;
    // The size cap is checked before the append, so the temp file never grows past MAX_FILE_BYTES.
    if (part.length() + chunk.length > FileAccessPolicy.MAX_FILE_BYTES) { discard(transfer, staged); sink.send(error(requestId, "import", "FILE_TOO_LARGE")); return; }
    if (!insideLease.getAsBoolean()) { discard(transfer, staged); sink.send(error(requestId, "import", "STALE_SESSION")); return; }
    // nextSequence advances only after the bytes are on disk, so a failed write leaves the same
    // sequence to be retried.
    try (FileOutputStream output = new FileOutputStream(part, true)) { output.write(chunk); } synchronized (staging) { staged.nextSequence++; }
    if (!request.optBoolean("final", false)) { sink.send(new JSONObject().put("request_id", requestId).put("op", "import").put("ok", true).put("next_sequence", staged.nextSequence)); return; }
    // The whole staged file is loaded once. Its digest serves the declared-checksum check, the
    // read-back check and the final reply.
    byte[] bytes = Files.readAllBytes(part.toPath()); String actual = sha256(bytes);
    // A missing size_bytes defaults to -1 and a missing sha256 to an empty string, so a final
    // chunk without them always fails here.
    if (bytes.length != request.optLong("size_bytes", -1) || !actual.equals(request.optString("sha256", ""))) { discard(transfer, staged); sink.send(error(requestId, "import", "CHECKSUM_MISMATCH")); return; }
    // Existing documents are never overwritten. The name is compared against every entry of the
    // tree, not only the first 100 that list shows.
    for (Entry existing : children(root, Integer.MAX_VALUE)) if (name.equals(existing.name)) { discard(transfer, staged); sink.send(error(requestId, "import", "NAME_CONFLICT")); return; }
    // Checked again because the name scan above can take time.
    if (!insideLease.getAsBoolean()) { discard(transfer, staged); sink.send(error(requestId, "import", "STALE_SESSION")); return; }
    // The new document is created directly under the tree's root document, never in a
    // subdirectory.
    String parentId = DocumentsContract.getTreeDocumentId(root); Uri parent = DocumentsContract.buildDocumentUriUsingTree(root, parentId); Uri created = DocumentsContract.createDocument(context.getContentResolver(), parent, "application/octet-stream", name);
    if (created == null) { discard(transfer, staged); sink.send(error(requestId, "import", "CREATE_FAILED")); return; }
    try (OutputStream output = context.getContentResolver().openOutputStream(created); InputStream input = new FileInputStream(part)) {
      // The copy aborts as soon as the lease lapses mid-stream. That lands in the catch below,
      // which removes the partly written document.
      if (output == null) throw new IllegalStateException(); byte[] buffer = new byte[32 * 1024]; int read; while ((read = input.read(buffer)) >= 0) { if (!insideLease.getAsBoolean()) throw new IllegalStateException("STALE_SESSION"); output.write(buffer, 0, read); }
    } catch (Exception ignored) { deleteDocument(created); discard(transfer, staged); sink.send(error(requestId, "import", "WRITE_FAILED")); return; }
    // Verify the stored document matches what was staged before confirming.
    byte[] readBack; try { readBack = readAll(created); } catch (Exception ignored) { deleteDocument(created); discard(transfer, staged); sink.send(error(requestId, "import", "READBACK_MISMATCH")); return; }
    // The read-back must match both in length and in digest. On a mismatch the created document is
    // deleted so that no unverified file remains.
    if (readBack.length != bytes.length || !actual.equals(sha256(readBack))) { deleteDocument(created); discard(transfer, staged); sink.send(error(requestId, "import", "READBACK_MISMATCH")); return; }
    // On success the temp file and map entry go before the reply, and the reply reports the
    // verified size and digest.
    discard(transfer, staged); sink.send(new JSONObject().put("request_id", requestId).put("op", "import").put("ok", true).put("claimed", "stored").put("name", name).put("size_bytes", bytes.length).put("sha256", actual));
  }

  /**
   * Only file entries are reported. The lease is checked after the directory query, so a lease
   * that lapses during the query still yields STALE_SESSION.
   */
  private void list(String requestId, Uri root, BooleanSupplier insideLease, ReplySink sink) throws Exception {
    List<Entry> entries = children(root, FileAccessPolicy.MAX_LIST_ENTRIES); JSONArray files = new JSONArray(); for (Entry entry : entries) if (entry.isFile) files.put(new JSONObject().put("name", entry.name).put("size_bytes", entry.size).put("mime_type", entry.mime));
    if (!insideLease.getAsBoolean()) { sink.send(error(requestId, "list", "STALE_SESSION")); return; }
    sink.send(new JSONObject().put("request_id", requestId).put("op", "list").put("ok", true).put("files", files));
  }

  /**
   * Finds the file by exact name, buffers it whole in memory, then streams it as base64 chunks
   * that each carry a sequence number.
   */
  private void read(String requestId, String name, Uri root, JSONObject request, BooleanSupplier insideLease, ReplySink sink) throws Exception {
    Entry selected = null; for (Entry entry : children(root, FileAccessPolicy.MAX_LIST_ENTRIES)) if (entry.isFile && name.equals(entry.name)) { selected = entry; break; }
    if (selected == null) { sink.send(error(requestId, "read", "NOT_FOUND")); return; }
    // A size the provider does not report (-1) is refused as well as one over the cap.
    if (selected.size < 0 || selected.size > FileAccessPolicy.MAX_FILE_BYTES) { sink.send(error(requestId, "read", "FILE_TOO_LARGE")); return; }
    // The size reported by the provider only sets the buffer's starting capacity. The real byte
    // count is enforced while streaming, in case the document is larger than reported. A revoked
    // grant becomes DIRECTORY_REVOKED, and other failures propagate to the caller.
    byte[] content; try (InputStream input = context.getContentResolver().openInputStream(selected.uri); ByteArrayOutputStream output = new ByteArrayOutputStream((int) selected.size)) { if (input == null) throw new IllegalStateException("SAF_INPUT_UNAVAILABLE"); byte[] buffer = new byte[32 * 1024]; int total = 0, read; while ((read = input.read(buffer)) >= 0) { total += read; if (total > FileAccessPolicy.MAX_FILE_BYTES) { sink.send(error(requestId, "read", "FILE_TOO_LARGE")); return; } output.write(buffer, 0, read); } content = output.toByteArray(); } catch (SecurityException ignored) { sink.send(error(requestId, "read", "DIRECTORY_REVOKED")); return; }
    // Send in chunks; an empty file still yields one eof chunk.
    String digest = sha256(content); int sequence = 0; for (int offset = 0; offset < content.length || (content.length == 0 && sequence == 0); offset += FileAccessPolicy.CHUNK_BYTES, sequence++) {
      // The envelope's expires_at_ms and the lease are re-checked before every chunk, so a long
      // read stops partway with GRANT_DENIED.
      if (!validGrantEnvelope(request) || !insideLease.getAsBoolean()) { sink.send(error(requestId, "read", "GRANT_DENIED")); return; }
      // With content length 2.5 × CHUNK_BYTES, sequences 0 and 1 carry full chunks and sequence 2
      // carries the half-chunk with eof true. For an empty file, length is 0 and eof is true on
      // sequence 0.
      int length = Math.min(FileAccessPolicy.CHUNK_BYTES, content.length - offset); boolean eof = offset + length >= content.length;
      JSONObject output = new JSONObject().put("request_id", requestId).put("op", "read").put("ok", true).put("name", name).put("sequence", sequence).put("eof", eof).put("data_base64", Base64.encodeToString(content, offset, length, Base64.NO_WRAP)); if (eof) output.put("size_bytes", content.length).put("sha256", digest); sink.send(output); if (eof) return;
    }
  }

  /**
   * Returns non-directory entries with valid names, stopping after limit rows, then sorts by name.
   * Missing size becomes -1 and missing mime becomes octet-stream. A SecurityException becomes
   * IllegalStateException("DIRECTORY_REVOKED").
   */
  private List<Entry> children(Uri root, int limit) throws Exception { Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(root, DocumentsContract.getTreeDocumentId(root)); ArrayList<Entry> result = new ArrayList<>(); ContentResolver resolver = context.getContentResolver(); try (Cursor cursor = resolver.query(childUri, COLUMNS, null, null, null)) { if (cursor == null) throw new IllegalStateException("DIRECTORY_UNAVAILABLE"); int idIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID), nameIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME), mimeIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE), sizeIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_SIZE); while (cursor.moveToNext() && result.size() < limit) { String name = cursor.getString(nameIndex), mime = cursor.getString(mimeIndex); if (!FileAccessPolicy.validName(name) || DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) continue; long size = cursor.isNull(sizeIndex) ? -1 : cursor.getLong(sizeIndex); result.add(new Entry(name, mime == null ? "application/octet-stream" : mime, size, DocumentsContract.buildDocumentUriUsingTree(root, cursor.getString(idIndex)))); } } catch (SecurityException ignored) { throw new IllegalStateException("DIRECTORY_REVOKED"); } Collections.sort(result, Comparator.comparing(entry -> entry.name)); return result; }

  /**
   * Common error reply shape; ok is always false and error holds the reason code.
   */
  private static JSONObject error(String requestId, String op, String error) throws Exception { return new JSONObject().put("request_id", requestId).put("op", op).put("ok", false).put("error", error); }
  private static String sha256(byte[] bytes) throws Exception { return TunnelProtocol.hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
  /**
   * Identifies the tree by hashing its URI string, so a different tree or a re-selected URI string
   * gives a different id.
   */
  private static String directoryId(Uri root) throws Exception { return sha256(root.toString().getBytes(StandardCharsets.UTF_8)); }
  /**
   * MessageDigest.isEqual compares without an early exit on the first differing byte. Inputs of
   * different lengths compare unequal, and a null side is always unequal.
   */
  private static boolean constantTime(String left, String right) { return left != null && right != null && MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8)); }
  /**
   * Missing fields fall back to empty strings or 0, so each of task_id, attempt_id, call_id,
   * positive epochs, a future expires_at_ms and the exact capability must be present.
   */
  private static boolean validGrantEnvelope(JSONObject request) { return FileAccessPolicy.validRequestId(request.optString("task_id")) && FileAccessPolicy.validRequestId(request.optString("attempt_id")) && FileAccessPolicy.validRequestId(request.optString("call_id")) && request.optInt("session_epoch", 0) > 0 && request.optInt("attempt_epoch", 0) > 0 && request.optLong("expires_at_ms", 0) > System.currentTimeMillis() && FileAccessPolicy.CAPABILITY.equals(request.optString("capability")); }
  /**
   * Same capped read as in read(), but it throws on oversize instead of replying. It is used for
   * verifying after an import.
   */
  private byte[] readAll(Uri uri) throws Exception { try (InputStream input = context.getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) { if (input == null) throw new IllegalStateException("SAF_INPUT_UNAVAILABLE"); byte[] buffer = new byte[32 * 1024]; int total = 0, read; while ((read = input.read(buffer)) >= 0) { total += read; if (total > FileAccessPolicy.MAX_FILE_BYTES) throw new IllegalStateException("FILE_TOO_LARGE"); output.write(buffer, 0, read); } return output.toByteArray(); } }
  /**
   * The map entry is removed only if it still maps to this exact object, while the temp file is
   * deleted in every case.
   */
  private void discard(String transferId, StagedImport staged) { synchronized (staging) { if (staging.get(transferId) == staged) staging.remove(transferId); } if (staged.part.exists()) staged.part.delete(); }
  /**
   * Deletion is best effort, and failures are ignored so that the caller's own error reply still
   * goes out.
   */
  private void deleteDocument(Uri uri) { try { DocumentsContract.deleteDocument(context.getContentResolver(), uri); } catch (Exception ignored) {} }

  interface ReplySink { void send(JSONObject message) throws Exception; }
  /**
   * Identity of an import transfer, fixed at sequence 0 and compared in full for every later
   * chunk.
   */
  static final class TransferBinding {
    final String task, attempt, call, instance, name; final int sessionEpoch, attemptEpoch; final long tunnelGeneration;
    TransferBinding(String task, String attempt, String call, String instance, String name, int sessionEpoch, int attemptEpoch, long tunnelGeneration) { this.task = task; this.attempt = attempt; this.call = call; this.instance = instance; this.name = name; this.sessionEpoch = sessionEpoch; this.attemptEpoch = attemptEpoch; this.tunnelGeneration = tunnelGeneration; }
    static TransferBinding from(JSONObject request, String name) { return new TransferBinding(request.optString("task_id"), request.optString("attempt_id"), request.optString("call_id"), request.optString("daemon_instance_id"), name, request.optInt("session_epoch"), request.optInt("attempt_epoch"), request.optLong("tunnel_generation")); }
    /**
     * org.json optString returns an empty string for missing keys, so the string fields compared
     * here are never null.
     */
    @Override public boolean equals(Object other) { if (!(other instanceof TransferBinding)) return false; TransferBinding item = (TransferBinding) other; return task.equals(item.task) && attempt.equals(item.attempt) && call.equals(item.call) && instance.equals(item.instance) && name.equals(item.name) && sessionEpoch == item.sessionEpoch && attemptEpoch == item.attemptEpoch && tunnelGeneration == item.tunnelGeneration; }
    @Override public int hashCode() { return Objects.hash(task, attempt, call, instance, name, sessionEpoch, attemptEpoch, tunnelGeneration); }
  }

  /**
   * One child document of the tree, as read by children(): its display name, MIME type, size (-1
   * if unknown) and a document URI built under the tree.
   */
  private static final class Entry { final String name, mime; final long size; final Uri uri; boolean isFile = true; Entry(String name, String mime, long size, Uri uri) { this.name = name; this.mime = mime; this.size = size; this.uri = uri; } }
  /**
   * Temp file and binding of an import in progress. nextSequence is the sequence number the next
   * chunk must carry.
   */
  private static final class StagedImport { final File part; final TransferBinding binding; int nextSequence; StagedImport(File part, TransferBinding binding) { this.part = part; this.binding = binding; } }
}
