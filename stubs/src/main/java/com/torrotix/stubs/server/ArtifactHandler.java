// Stand-in for the server (part of StubServer): the artifact upstream (codestation API) of relays and agents.
package com.torrotix.stubs.server;

import com.ibm.uclab.csrepl.http.range.ByteContentRange;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The server's /codestation/v1 API over the artifact sets of the data folder: the files under
 * artifactsets/ID/ form the set ID, and artifactsets/ID.geotags may hold its geo tags (comma
 * list). In the formats of the com.ibm.uclab.csrepl stand-in: GET artifactsets/ID (zip of the
 * files), and for relay caches GET clients/C/artifactsets/ID/table (id of the item table blob),
 * clients/C/mappings and clients/C/blobs/ID (Range requests). A set is one data blob (its files,
 * one after another, by path) and one item table blob, both named by their content. Callers use
 * HTTP basic authentication; the password must be a line of the data folder's codestation-tokens
 * file.
 */
public class ArtifactHandler implements StubHttpHandler {
    private static final String BASE = "/codestation/v1/";
    private static final String ID = "([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})";
    private static final Pattern SET = Pattern.compile(BASE + "artifactsets/" + ID);
    private static final Pattern TABLE = Pattern.compile(BASE + "clients/[^/]+/artifactsets/" + ID + "/table");
    private static final Pattern MAPPINGS = Pattern.compile(BASE + "clients/[^/]+/mappings");
    private static final Pattern BLOB = Pattern.compile(BASE + "clients/[^/]+/blobs/" + ID);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    private final File dataDir;
    private final Map<UUID, byte[]> blobs = new ConcurrentHashMap<UUID, byte[]>();

    public ArtifactHandler(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public FullHttpResponse handle(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        String path = new QueryStringDecoder(request.uri()).path();
        if (!request.method().equals(HttpMethod.GET) || !path.startsWith(BASE)) {
            return null;
        }
        if (!authorized(request.headers().get(HttpHeaderNames.AUTHORIZATION))) {
            StubStore.print("codestation: credentials refused: " + path);
            FullHttpResponse r = StubServer.response(HttpResponseStatus.UNAUTHORIZED, "text/plain", "unauthorized");
            r.headers().set(HttpHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"codestation\"");
            return r;
        }
        Matcher m;
        if ((m = SET.matcher(path)).matches()) {
            return zip(m.group(1));
        }
        if ((m = TABLE.matcher(path)).matches()) {
            UUID table = describe(m.group(1));
            return table == null ? notFound(path) : StubServer.response(HttpResponseStatus.OK, "text/plain", table.toString());
        }
        if (MAPPINGS.matcher(path).matches()) {
            StringBuilder out = new StringBuilder();
            File[] sets = new File(dataDir, "artifactsets").listFiles(File::isDirectory);
            for (File set : sets == null ? new File[0] : sets) {
                File tags = new File(set.getPath() + ".geotags");
                out.append(describe(set.getName())).append('\t')
                        .append(tags.isFile() ? new String(Files.readAllBytes(tags.toPath()), StandardCharsets.UTF_8).trim() : "")
                        .append('\n');
            }
            return StubServer.response(HttpResponseStatus.OK, "text/plain", out.toString());
        }
        if ((m = BLOB.matcher(path)).matches()) {
            return blob(UUID.fromString(m.group(1)), request.headers().get(HttpHeaderNames.RANGE));
        }
        return notFound(path);
    }

    private boolean authorized(String header) throws IOException {
        File tokens = new File(dataDir, "codestation-tokens");
        if (header == null || !header.startsWith("Basic ") || !tokens.isFile()) {
            return false;
        }
        String user = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
        return Files.readAllLines(tokens.toPath()).contains(user.substring(user.indexOf(':') + 1));
    }

    /** The files of a set by their path in it, or null when there is no such set. */
    private List<Path> files(String id) throws IOException {
        Path root = new File(dataDir, "artifactsets/" + id).toPath();
        if (!Files.isDirectory(root)) {
            return null;
        }
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(Files::isRegularFile).map(root::relativize).sorted().collect(Collectors.toList());
        }
    }

    private static String name(Path relative) {
        return relative.toString().replace(File.separatorChar, '/');
    }

    /** Makes the set's blobs available. @return the id of its item table blob, or null */
    private UUID describe(String id) throws IOException {
        List<Path> files = files(id);
        if (files == null) {
            return null;
        }
        Path root = new File(dataDir, "artifactsets/" + id).toPath();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<long[]> ranges = new ArrayList<long[]>();
        for (Path f : files) {
            byte[] bytes = Files.readAllBytes(root.resolve(f));
            ranges.add(new long[] {data.size(), bytes.length});
            data.write(bytes);
        }
        UUID dataId = put(data.toByteArray());
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            long[] r = ranges.get(i);
            table.append("F\t").append(r[1] == 0 ? ".torrotix-zero" : dataId.toString()).append('\t').append(r[0])
                    .append('\t').append(r[1]).append('\t').append(name(files.get(i))).append('\n');
        }
        return put(table.toString().getBytes(StandardCharsets.UTF_8));
    }

    private UUID put(byte[] blob) {
        UUID id = UUID.nameUUIDFromBytes(blob);
        blobs.put(id, blob);
        return id;
    }

    private FullHttpResponse zip(String id) throws IOException {
        List<Path> files = files(id);
        if (files == null) {
            return notFound("artifact set " + id);
        }
        Path root = new File(dataDir, "artifactsets/" + id).toPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry(name(f)));
                Files.copy(root.resolve(f), zip);
                zip.closeEntry();
            }
        }
        StubStore.print("codestation: artifact set " + id + " (" + files.size() + " files)");
        return bytes(HttpResponseStatus.OK, "application/zip", out.toByteArray());
    }

    private FullHttpResponse blob(UUID id, String range) {
        byte[] blob = blobs.get(id);
        if (blob == null) {
            return notFound("blob " + id);
        }
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            return bytes(HttpResponseStatus.OK, "application/octet-stream", blob);
        }
        long first = Long.parseLong(m.group(1));
        if (first >= blob.length) {
            FullHttpResponse r = StubServer.response(HttpResponseStatus.REQUESTED_RANGE_NOT_SATISFIABLE, null, null);
            r.headers().set(HttpHeaderNames.CONTENT_RANGE, "bytes */" + blob.length);
            return r;
        }
        long last = Math.min(Long.parseLong(m.group(2)), blob.length - 1);
        StubStore.print("codestation: blob " + id + " bytes " + first + "-" + last);
        byte[] part = new byte[(int) (last - first + 1)];
        System.arraycopy(blob, (int) first, part, 0, part.length);
        FullHttpResponse r = bytes(HttpResponseStatus.PARTIAL_CONTENT, "application/octet-stream", part);
        r.headers().set(HttpHeaderNames.CONTENT_RANGE, new ByteContentRange(first, last, blob.length).toString());
        return r;
    }

    private static FullHttpResponse bytes(HttpResponseStatus status, String type, byte[] body) {
        FullHttpResponse r = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        r.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        return r;
    }

    private static FullHttpResponse notFound(String what) {
        return StubServer.response(HttpResponseStatus.NOT_FOUND, "text/plain", "not found: " + what);
    }
}
