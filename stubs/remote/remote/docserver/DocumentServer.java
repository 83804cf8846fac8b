/*
 * Stand-in for the document server the app uploads to, with its OAuth sign-in, for tests that run
 * the app under Robolectric; it is not part of the app. It runs on this machine (an okhttp
 * MockWebServer) and serves what the app calls:
 * - GET /oauth/authorize: answers with a redirect to redirect_uri carrying a one-time code and the
 *   state it was given (what the sign-in page does once the user has signed in);
 * - POST /oauth/token: exchanges a valid code (grant_type=authorization_code, with the client id
 *   and secret the app sends) or a refresh token for a bearer access token;
 * - GET /vapid/companies, /vapid/projects?company_id=, /vapid/folders?project_id= and
 *   /vapid/folders/{id}?project_id=: the company, project and folder lists, only with a valid
 *   bearer token (and the Procore-Company-Id header where the app sends it);
 * - POST /document/multipart/unversioned: takes the multipart upload, checks token and target
 *   folder, stores the uploaded file in the upload directory and remembers its form fields.
 * start() points the app at it through the system properties "procore.login.url",
 * "procore.api.url" and "procore.backend.url"; shutdown() removes them.
 */
package remote.docserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class DocumentServer {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final int TOKEN_LIFETIME_SECONDS = 7200;

    /** A folder of a project; sub-folders are listed by their parent's id. */
    private static class Folder {
        final String id;
        final String name;
        final String parentId;

        Folder(String id, String name, String parentId) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
        }
    }

    /** One file the app uploaded: its form fields and the stored file. */
    public static class Upload {
        public final Map<String, String> fields;
        public final File file;

        Upload(Map<String, String> fields, File file) {
            this.fields = fields;
            this.file = file;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final File uploadDir;
    private final Map<String, String> companies = new LinkedHashMap<>();
    /** project id -> {company id, name} */
    private final Map<String, String[]> projects = new LinkedHashMap<>();
    /** project id -> folders of that project */
    private final Map<String, List<Folder>> folders = new LinkedHashMap<>();
    /** issued codes -> redirect uri they were issued for */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** access token -> expiry time in ms */
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    /**
     * @param uploadDir where uploaded files are stored
     */
    public DocumentServer(File uploadDir) {
        this.uploadDir = uploadDir;
        addCompany("1", "Sample Company");
        addProject("1", "10", "Sample Project");
        addFolder("10", "100", "Plans", null);
        addFolder("10", "101", "Reports", null);
        addFolder("10", "1000", "Ground floor", "100");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (Exception e) {
                    return json(500, "{\"error\":\"" + e + "\"}");
                }
            }
        });
    }

    private void addCompany(String id, String name) {
        companies.put(id, name);
    }

    /** Adds a project (with no folders) to a company's list. */
    public void addProject(String companyId, String id, String name) {
        projects.put(id, new String[]{companyId, name});
        folders.put(id, new ArrayList<Folder>());
    }

    private void addFolder(String projectId, String id, String name, String parentId) {
        folders.get(projectId).add(new Folder(id, name, parentId));
    }

    /** Starts the server and points the app's server settings at it. */
    public void start() throws IOException {
        server.start();
        // base address without a trailing slash, e.g. http://127.0.0.1:40123
        String url = server.url("/").toString();
        String base = url.substring(0, url.length() - 1);
        System.setProperty("procore.login.url", base);
        System.setProperty("procore.api.url", base);
        System.setProperty("procore.backend.url", base);
    }

    public void shutdown() throws IOException {
        System.clearProperty("procore.login.url");
        System.clearProperty("procore.api.url");
        System.clearProperty("procore.backend.url");
        server.shutdown();
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /**
     * Signs a user in the way the sign-in page would: returns the address the browser is sent to,
     * redirect_uri with a fresh code and the given state.
     */
    private String signIn(String redirectUri, String state) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, redirectUri);
        // When the request has no state, this stub still adds an empty state parameter to the
        // redirect; under the OAuth 2.0 standard, state is returned only when the client sent one.
        return redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code + "&state=" + encode(state);
    }

    /** Issues an access token directly, as if the sign-in had been done before. */
    public String issueAccessToken() {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);
        return token;
    }

    /** Forgets every access token issued so far, as when the user revokes the app's access. */
    public void revokeAccessTokens() {
        accessTokens.clear();
    }

    private MockResponse handle(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();

        if ("GET".equals(method) && "/oauth/authorize".equals(path)) {
            // In this stub any bad parameter gets a 400 JSON answer. Under the OAuth 2.0 standard,
            // only a bad client or redirect address is answered directly; other errors, such as an
            // unsupported response_type, are sent back to redirect_uri as error and state
            // parameters.
            if (!"code".equals(url.queryParameter("response_type")) || !CLIENT_ID.equals(url.queryParameter("client_id"))
                    || url.queryParameter("redirect_uri") == null) {
                return json(400, "{\"error\":\"invalid_request\"}");
            }
            String location = signIn(url.queryParameter("redirect_uri"), url.queryParameter("state"));
            return new MockResponse().setResponseCode(302).setHeader("Location", location);
        }
        if ("POST".equals(method) && "/oauth/token".equals(path)) {
            return token(url);
        }
        if ("GET".equals(method) && path.startsWith("/vapid/")) {
            if (!authorized(request)) {
                return json(401, "{\"error\":\"invalid_token\"}");
            }
            return api(request, url, path);
        }
        if ("POST".equals(method) && "/document/multipart/unversioned".equals(path)) {
            return upload(request);
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    private MockResponse token(HttpUrl url) {
        // In this stub the client id, secret, grant type, code, redirect_uri and refresh token are
        // all read from the URL query, and the request body is ignored; under the OAuth 2.0
        // standard the token request carries these parameters in a form-encoded POST body.
        String grantType = url.queryParameter("grant_type");
        if (!CLIENT_ID.equals(url.queryParameter("client_id")) || !CLIENT_SECRET.equals(url.queryParameter("client_secret"))) {
            return json(401, "{\"error\":\"invalid_client\"}");
        }
        if ("authorization_code".equals(grantType)) {
            String code = url.queryParameter("code");
            String redirect = code == null ? null : codes.remove(code);
            if (redirect == null || !redirect.equals(url.queryParameter("redirect_uri"))) {
                return json(400, "{\"error\":\"invalid_grant\"}");
            }
        } else if ("refresh_token".equals(grantType)) {
            String refresh = url.queryParameter("refresh_token");
            if (refresh == null || refreshTokens.remove(refresh) == null) {
                return json(400, "{\"error\":\"invalid_grant\"}");
            }
        } else {
            return json(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        String access = issueAccessToken();
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, Boolean.TRUE);
        return json(200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":" + TOKEN_LIFETIME_SECONDS
                + ",\"refresh_token\":\"" + refresh + "\",\"created_at\":" + System.currentTimeMillis() / 1000 + "}");
    }

    private boolean authorized(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long expires = accessTokens.get(header.substring("Bearer ".length()));
        return expires != null && expires > System.currentTimeMillis();
    }

    private MockResponse api(RecordedRequest request, HttpUrl url, String path) {
        if ("/vapid/companies".equals(path)) {
            StringBuilder sb = new StringBuilder("[");
            for (Map.Entry<String, String> company : companies.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append("{\"id\":").append(company.getKey()).append(",\"name\":\"").append(escape(company.getValue())).append("\",\"is_active\":true}");
            }
            return json(200, sb.append(']').toString());
        }
        String companyHeader = request.getHeader("Procore-Company-Id");
        if ("/vapid/projects".equals(path)) {
            String companyId = url.queryParameter("company_id");
            if (companyId == null || !companies.containsKey(companyId) || !companyId.equals(companyHeader)) {
                return json(403, "{\"error\":\"unknown company\"}");
            }
            StringBuilder sb = new StringBuilder("[");
            for (Map.Entry<String, String[]> project : projects.entrySet()) {
                if (!project.getValue()[0].equals(companyId)) continue;
                if (sb.length() > 1) sb.append(',');
                sb.append("{\"id\":").append(project.getKey()).append(",\"name\":\"").append(escape(project.getValue()[1])).append("\"}");
            }
            return json(200, sb.append(']').toString());
        }
        if (path.equals("/vapid/folders") || path.startsWith("/vapid/folders/")) {
            String projectId = url.queryParameter("project_id");
            String[] project = projectId == null ? null : projects.get(projectId);
            if (project == null || !project[0].equals(companyHeader)) {
                return json(403, "{\"error\":\"unknown project\"}");
            }
            String parentId = path.equals("/vapid/folders") ? null : path.substring("/vapid/folders/".length());
            String name = "Documents";
            if (parentId != null) {
                Folder parent = findFolder(projectId, parentId);
                if (parent == null) {
                    return json(404, "{\"error\":\"unknown folder\"}");
                }
                name = parent.name;
            }
            StringBuilder sb = new StringBuilder("{\"id\":").append(parentId == null ? "0" : parentId)
                    .append(",\"name\":\"").append(escape(name)).append("\",\"folders\":[");
            boolean first = true;
            for (Folder folder : folders.get(projectId)) {
                boolean child = parentId == null ? folder.parentId == null : parentId.equals(folder.parentId);
                if (!child) continue;
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"id\":").append(folder.id).append(",\"name\":\"").append(escape(folder.name)).append("\"}");
            }
            return json(200, sb.append("],\"files\":[]}").toString());
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    private Folder findFolder(String projectId, String folderId) {
        List<Folder> list = folders.get(projectId);
        if (list != null) {
            for (Folder folder : list) {
                if (folder.id.equals(folderId)) return folder;
            }
        }
        return null;
    }

    private MockResponse upload(RecordedRequest request) throws IOException {
        if (!authorized(request)) {
            return json(401, "{\"error\":\"invalid_token\"}");
        }
        String contentType = request.getHeader("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return json(400, "{\"error\":\"not multipart\"}");
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        byte[] body = request.getBody().readByteArray();
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] fileContent = null;
        for (Part part : parseMultipart(body, boundary)) {
            if (part.filename != null) {
                fileName = part.filename;
                fileContent = part.content;
            } else if (part.name != null) {
                fields.put(part.name, new String(part.content, StandardCharsets.UTF_8));
            }
        }
        String projectId = fields.get("projectId");
        String companyId = fields.get("companyId");
        String[] project = projectId == null ? null : projects.get(projectId);
        if (fileContent == null || project == null || !project[0].equals(companyId)
                || findFolder(projectId, fields.get("parentFolderId")) == null) {
            return json(422, "{\"error\":\"incorrect upload\"}");
        }
        uploadDir.mkdirs();
        File stored = new File(uploadDir, new File(fileName).getName());
        try (FileOutputStream out = new FileOutputStream(stored)) {
            out.write(fileContent);
        }
        uploads.add(new Upload(fields, stored));
        return json(201, "{\"id\":" + uploads.size() + ",\"name\":\"" + escape(fileName) + "\",\"size\":" + fileContent.length + "}");
    }

    private static class Part {
        String name;
        String filename;
        byte[] content;
    }

    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            Part part = new Part();
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    part.name = attribute(header, "name");
                    part.filename = attribute(header, "filename");
                }
            }
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter
            part.content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, part.content, 0, part.content.length);
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String key) {
        String marker = " " + key + "=\"";
        int i = header.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = header.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int start = i + marker.length();
        int end = header.indexOf('"', start);
        return end < 0 ? null : header.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String encode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
