package app.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.sollenex.android.apps.mobilescada.ClearSCADAApplication;

import app.model.ServerSyncTask.SyncException;
import app.support.AppPreferences;
import app.support.HttpsConnections;
import app.support.IconCache;
import app.support.ListFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScadaClient
 * Wrapper to execute calls against a ClearSCADA web server, returning objects representing the different components of the system
 * for use by the client
 */
public class ScadaClient {

    /**
     * Preferences singleton fetched once in the constructor. Only its device id is read here, and
     * that id goes to every HttpsConnections.openConnection call made by this class.
     */
    private final AppPreferences settings;
    /**
     * Used only by downloadIcon, as the context handed to IconCache.saveIcon when a decoded icon
     * is stored.
     */
    private final Context context;
    /**
     * This class never queries the resolver itself; it passes it unchanged to every
     * ServerSyncTask.sync call so the handler can act on the parsed reply.
     */
    private final ContentResolver contentResolver;

    /**
     * Both arguments are kept for the object's lifetime. The preferences are looked up from the
     * context once here, not on each request.
     */
    public ScadaClient(Context context, ContentResolver contentResolver) {
        settings = AppPreferences.getInstance(context);
        this.contentResolver = contentResolver;
        this.context = context;
    }

    /**
     * Issue the supplied command on the HTTP channel with basic authentication using the supplied credentials
     *
     * @param conn command to execute
     * @param username login for server
     * @param password login for server
     * @return response string, can be blank on error
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    private String readWithAuth(HttpsURLConnection conn, String username, String password) throws SyncException {
        // Stays empty when connectForStream returns null, which happens after two broken pipes in
        // a row. Callers that parse the result as JSON then fail with a parse error rather than a
        // null reference.
        String response = "";
        String authString = username + ":" + password;
        // Basic authentication Base64-encodes user:password. For user u and password p, the text
        // u:p becomes dTpw and the header reads Basic dTpw. getBytes() here uses the platform
        // default charset.
        byte[] credentials = Base64.getEncoder().encode(authString.getBytes());
        // The header must be set before connectForStream calls connect(), because request
        // properties can no longer change once the connection is open.
        conn.setRequestProperty("Authorization", "Basic " + new String(credentials));
        InputStream responseStream = connectForStream(conn);
        if (null != responseStream) {
            try {
                // Reads the whole body as text. An IOException while reading is rewrapped so the
                // caller sees a SyncException naming the HTTP method, for example GET.
                response = readText(responseStream);
            } catch (IOException e) {
                throw new SyncException("I/O problem while parsing response for " + conn.getRequestMethod(), e);
            } finally {
                try {
                    // Closed even when reading failed. A failure to close is ignored, because the
                    // text has already been read or another exception is already propagating.
                    responseStream.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        return response;
    }

    /**
     * Issue the supplied command on the HTTP channel with basic authentication using the supplied credentials
     * and a string payload 
     *
     * @param conn command to execute
     * @param username login for server
     * @param password login for server
     * @return response string, can be blank on error
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    private String postWithAuth(HttpsURLConnection conn, String username, String password, String payload) throws IOException {
        // Same empty default as readWithAuth: an empty string comes back when no reply stream
        // could be obtained.
        String response = "";
        String authString = username + ":" + password;
        byte[] credentials = Base64.getEncoder().encode(authString.getBytes());
        // setRequestProperty replaces any Authorization value set earlier, for example by
        // openPostConnection, so the request carries one header built from these credentials.
        conn.setRequestProperty("Authorization", "Basic " + new String(credentials));
        // Content-Type must be set before getOutputStream below, because opening the output stream
        // connects and fixes the headers.
        conn.setRequestProperty("Content-Type", "application/json");
        byte[] outputInBytes = payload.getBytes(StandardCharsets.UTF_8);
        // The connection must already allow output; openPostConnection calls setDoOutput(true).
        // Writing the body connects implicitly, so the later connect() inside connectForStream is
        // ignored and only the status check and reply stream remain.
        OutputStream os = conn.getOutputStream();
        os.write( outputInBytes );
        // Closing the body stream completes the payload before the status code is requested.
        os.close();
        InputStream responseStream = connectForStream(conn);
        if (null != responseStream) {
            try {
                response = readText(responseStream);
            } catch (IOException e) {
                throw new SyncException("I/O problem while parsing response for " + conn.getRequestMethod(), e);
            } finally {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        return response;
    }

    /**
     * Generate the scheme prefix for the REST interface
     * 
     * @return string
     */
    private static String baseUrl() {
        // Every builder puts this scheme in front of the host, so servers are always reached over
        // HTTPS. The stored host address is expected without a scheme, for example host:443.
        return "https://";
    }

    /**
     * Reads the whole stream as text and parses it as one JSON array. A reply that is a JSON
     * object, or empty text, throws JSONException.
     */
    public static JSONArray readJsonArray(InputStream stream) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 512);
        String response = readReader(reader);
        return new JSONArray(response);
    }

    /**
     * Wraps the byte stream in a reader with a 512-character buffer and returns the full text
     * through readReader.
     */
    private static String readText(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 512);
        return readReader(reader);
    }

    /**
     * Rebuilds the text with a newline after every line, including the last. A one-line reply true
     * therefore comes back as true plus a newline, and an empty stream gives the empty string.
     * readLine also turns \r\n endings into plain \n.
     */
    private static String readReader(BufferedReader reader) throws IOException {
        StringBuilder textBuilder = new StringBuilder();
        String value;
        do {
            // readLine returns null only at the end of the stream, which is the single exit from
            // the loop.
            value = reader.readLine();
            if (value != null) {
                textBuilder.append(value).append('\n');
            }
        } while (value != null);
        return textBuilder.toString();
    }

    /**
     * Generates the URL for GetVersionInfo
     * @param serverAddress endpoint of server to query
     * @param pathComponent path to entity to query for
     * @return actual URL
     */
    private static URL versionInfoUrl(String serverAddress, String pathComponent) {
        Uri myUri = Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.withAppendedPath(
                                                Uri.parse(
                                                        baseUrl() + serverAddress
                                                ),
                                                "mobile/service.svc"
                                        ),
                                        "v1"
                                ),
                                Uri.encode(pathComponent)
                        ),
                        "versioninfo"
                );

        // A malformed result gives null after the stack trace is printed, so callers receive null
        // instead of an exception.
        URL url = null;
        try {
            url = new URL(myUri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for GetObject, GetIcon, GetItemGroup and GetList
     *
     * @param config structure containing configuration settings
     * @return actual URL
     */
    private static URL objectUrl(ServerConfig config) {
        Uri uri = Uri.withAppendedPath(
                            Uri.withAppendedPath(
                                    Uri.parse(
                                            baseUrl() + config.getHostAddress()
                                    ),
                                    "mobile/service.svc"
                            ), 
                            "v1");
        if( ! TextUtils.isEmpty(config.getScadaName())) {
            uri = Uri.withAppendedPath(
                            uri,
                            Uri.encode(
                                    config.getScadaName()
                            )
                    );
        }
        // The configured path is appended without Uri.encode, so slashes inside it remain segment
        // separators. For scada name S, path a/b and cache key K, the URL ends /v1/S/a/b/K; with
        // no scada name it ends /v1/a/b/K.
        uri = Uri.withAppendedPath(
                        uri,
                                config.getPath()
                    );
        if( ! TextUtils.isEmpty(config.getCacheKey())) {
            uri = Uri.withAppendedPath(
                    uri,
                            Uri.encode(
                                    config.getCacheKey()
                            )
                    );
        }

        // null on MalformedURLException. The fetch methods pass that value straight on to
        // HttpsConnections.openConnection.
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for BrowseServer
     *
     * @param serverAddress endpoint of server to query
     * @param pathComponent path to entity to query for
     * @return actual URL
     */
    private static URL browseUrl(String serverAddress, String pathComponent) {
        URL url = null;
        try {
            Uri myUri = Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.withAppendedPath(
                                                Uri.withAppendedPath(
                                                        Uri.parse(
                                                                baseUrl() + serverAddress
                                                        ),
                                                        "mobile/service.svc"
                                                ),
                                                "v1"
                                        ),
                                        Uri.encode(pathComponent)
                                ),
                                "browse"
                            );
            url = new URL(myUri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for GetStats requests
     *
     * @param config structure containing configuration settings
     * @return actual URL
     */
    private static URL statsUrl(ServerConfig config) {
        // Here the scada name is always encoded and appended, with no empty check, and the raw
        // configured path follows it.
        Uri uri = Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.withAppendedPath(
                                                Uri.parse(
                                                        baseUrl() + config.getHostAddress()
                                                ),
                                                "mobile/service.svc"
                                        ),
                                        "v1"
                                ),
                                Uri.encode(config.getScadaName())
                        ),
                        config.getPath()
                    );
        // Parameters are joined with semicolons into one path segment rather than a ? query. With
        // batch size 50, max age 60 and offset 0, the segment is count=50;period=60;offset=0.
        String uriQuery = "count=" + config.getBatchSize() + ";period=" + config.getMaxAgeMinutes() + ";offset=" + config.getOffset();
        if( ! TextUtils.isEmpty(config.getCacheKey())) {
            // The cache key is encoded because it sits inside the segment. With key K, the segment
            // gains ;obj=K.
            uriQuery += ";obj=" + Uri.encode(config.getCacheKey());
        }
        // withAppendedPath inserts a slash before the parameter segment, so the URL ends
        // .../<path>/count=50;period=60;offset=0;obj=K.
        uri = Uri.withAppendedPath(
                        uri,
                        uriQuery
                    );
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for device PIN requests.
     *
     * @param serverAddress IP address or hostname
     * @return actual URL
     */
    private static URL devicePinUrl(String serverAddress) {
        // Fixed endpoint .../v1/admin/device/pin with no scada name or path. validatePin sends a
        // GET to it and changePin sends a PUT.
        Uri myUri = Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.parse(
                                                baseUrl() + serverAddress
                                        ),
                                        "mobile/service.svc"
                                ),
                                "v1"
                        ),
                        "admin/device/pin"
                );
        URL url = null;
        try {
            url = new URL(myUri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for GetExceptions requests
     *
     * @param serverAddress IP address or hostname
     * @return actual URL
     */
    public static String exceptionsUrl(String serverAddress) {
        // Returns the string form rather than a URL, so no MalformedURLException handling is
        // needed here. A malformed address only shows up when the string is later turned into a
        // URL.
        Uri myUri = Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.parse(
                                                baseUrl() + serverAddress
                                        ),
                                        "mobile/service.svc"
                                ),
                                "v1"
                        ),
                        "admin/exceptions"
                );
        return myUri.toString();
    }

    /**
     * Generate the URL for requests on <endpoint>/<path>
     *
     * @param config structure containing configuration settings
     * @return actual URL
     */
    private static URL entityUrl(ServerConfig config) {
        // Plain .../v1/<encoded scada name>/<path> with no cache key. postLocation and searchDb
        // post JSON bodies to this address.
        Uri uri = Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.withAppendedPath(
                                                Uri.parse(
                                                        baseUrl() + config.getHostAddress()
                                                ),
                                                "mobile/service.svc"
                                        ),
                                        "v1"
                                ),
                                Uri.encode(config.getScadaName())
                        ),
                        config.getPath()
                    );
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for alarm action requests (acknowledge, disable, enable)
     *
     * @param config structure containing configuration settings
     * @return actual URL
     */
    private static URL alarmActionUrl(ServerConfig config) {
        // Same base as entityUrl. Afterwards the cache key and then the condition name are each
        // appended as encoded segments, but only when present.
        Uri uri = Uri.withAppendedPath(
                Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.parse(
                                                baseUrl() + config.getHostAddress()
                                        ),
                                        "mobile/service.svc"
                                ),
                                "v1"
                        ),
                        Uri.encode(config.getScadaName())
                ),
                config.getPath()
        );
        if( ! TextUtils.isEmpty(config.getCacheKey())) {
            uri = Uri.withAppendedPath(
                    uri,
                    Uri.encode(
                            config.getCacheKey()
                    )
            );
        }
        if( ! TextUtils.isEmpty(config.getConditionName())) {
            uri = Uri.withAppendedPath(
                    uri,
                    Uri.encode(
                            config.getConditionName()
                    )
            );
        }
	    // amended records whether a method= part was written, so a separating semicolon is added
	    // only when both parameters appear.
	    boolean amended = false;
        String uriQuery = "";
	    if( ! TextUtils.isEmpty(config.getAlarmAction())) {
		    amended = true;
		    uriQuery = "method=" + config.getAlarmAction();
	    }
	    // A positive max age becomes the duration parameter. With action A and max age 15 the
	    // segment is method=A;duration=15. With no action it is duration=15, and with max age 0 it
	    // is method=A.
	    if(config.getMaxAgeMinutes() > 0) {
	    	if(amended) {
	    		uriQuery += ";";
		    }
	    	uriQuery += "duration=" + config.getMaxAgeMinutes();
	    }
        // Added as a raw path segment, not an encoded query, so the action text appears exactly as
        // configured.
        uri = Uri.withAppendedPath(
                uri,
                uriQuery
        );
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for SetValue requests
     * Submit using a POST request with <value> payload on the uri with <endpoint>/<path>.<domain>/<expr>/<uid>
     *
     * @param config structure containing configuration settings
     * @return actual URL
     */
    private static URL valueUrl(ServerConfig config) {
        // The control type chooses a type suffix for the path: 0 bool, 1 int, 2 uint, 3 float, 4
        // double, and 5 or any other number string.
        String serverAddress = baseUrl() + config.getHostAddress();
        String domain;
        switch (config.getControlType()) {
            case 0: domain = "bool";
                break;
            case 1: domain = "int";
                break;
            case 2: domain = "uint";
                break;
            case 3: domain = "float";
                break;
            case 4: domain = "double";
                break;
            case 5:
            default: domain = "string";
                break;
        }
        // The path gets the suffix after a dot, so path P with control type 3 becomes P.float.
        Uri uri = Uri.withAppendedPath(
                Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.parse(
                                                serverAddress
                                        ),
                                        "mobile/service.svc"
                                ),
                                "v1"
                        ),
                        Uri.encode(config.getScadaName())
                ),
                config.getPath() + '.' + domain
        );
        // Every type except 5 carries the value in the URL as an unencoded segment, so the value
        // text must already be URL-safe. For type 3, value 12.5 and cache key K, the URL ends
        // /P.float/12.5/K. For type 5, setValue sends the value in the JSON body instead.
        if (config.getControlType() != 5) {
            uri = Uri.withAppendedPath(
                    uri,
                    config.getControlValue()
            );
        }
        if( ! TextUtils.isEmpty(config.getCacheKey())) {
            uri = Uri.withAppendedPath(
                    uri,
                    Uri.encode(
                            config.getCacheKey()
                    )
            );
        }
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for working directly with path items where
     * Submit using a POST request with <name/title> payload on the uri with <endpoint>/<path>/<uid>
     *
     * @param config structure containing configuration settings
     * @return actual URL
     */
    private static URL pathUrl(ServerConfig config) {
        // Same as entityUrl plus an optional encoded cache-key segment. postNameTitle posts name
        // and title to this address.
        Uri uri = Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.withAppendedPath(
                                                Uri.parse(
                                                        baseUrl() + config.getHostAddress()
                                                ),
                                                "mobile/service.svc"
                                        ),
                                        "v1"
                                ),
                                Uri.encode(config.getScadaName())
                        ),
                        config.getPath()
                    );
        if( ! TextUtils.isEmpty(config.getCacheKey())) {
            uri = Uri.withAppendedPath(
                            uri,
                                    Uri.encode(
                                            config.getCacheKey()
                                    )
                    );
        }
        URL url = null;
        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for admin PIN requests
     *
     * @param serverAddress IP address or hostname
     * @return actual URL
     */
    private static URL adminPinUrl(String serverAddress) {
        // Fixed endpoint .../v1/admin/pin. serverSupportsPin only checks whether this endpoint
        // answers with status 200.
        Uri myUri = Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.withAppendedPath(
                                        Uri.parse(
                                                baseUrl() + serverAddress
                                        ),
                                        "mobile/service.svc"
                                ),
                                "v1"
                        ),
                        "admin/pin"
                );
        URL url = null;
        try {
            url = new URL(myUri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for GetServers requests
     * Submit using a GET request with null input data
     *
     * @param serverAddress IP address or hostname
     * @return actual URL
     */
    private static URL serversUrl(String serverAddress) {
        URL url = null;
        // Has no scada-name or path segment, only .../v1/admin/servers. fetchServers requests it
        // without credentials.
        Uri myUri = Uri.withAppendedPath(
                Uri.withAppendedPath(
                        Uri.withAppendedPath(
                                Uri.parse(
                                        baseUrl() + serverAddress
                                ),
                                "mobile/service.svc"
                        ),
                        "v1"
                ),
                "admin/servers"
        );
        try {
            url = new URL(myUri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Generate the URL for a time range query starting at the configured offset
     *
     * @param config structure containing configuration settings
     * @return actual URL
     */
    private static URL timeRangeUrl(ServerConfig config) {
        URL url = null;
        try {
            // Unlike statsUrl, the parameters here form a real query string after ?, joined with
            // &.
            Uri uri = Uri.withAppendedPath(
                            Uri.withAppendedPath(
                                    Uri.withAppendedPath(
                                            Uri.withAppendedPath(
                                                    Uri.parse(baseUrl() + config.getHostAddress()),
                                                    "mobile/service.svc"
                                            ),
                                            "v1"
                                    ),
                                    Uri.encode(config.getScadaName())
                            ),
                            config.getPath()
                        );
	        // The configured offset is read as epoch milliseconds and rendered in ISO-8601 form by
	        // Instant.toString, and Uri.encode escapes its colons. With batch 100 and max age 30,
	        // the query begins ?count=100&period=30&startTime=.
	        Instant tick = Instant.ofEpochMilli(config.getOffset());
            String uriQuery = "?count=" + config.getBatchSize() + "&period=" + config.getMaxAgeMinutes() + "&startTime=" + Uri.encode(tick.toString());
            if(! TextUtils.isEmpty(config.getCacheKey())) {
                uriQuery += "&obj=" + Uri.encode(config.getCacheKey());
            }
            // The query is appended to the string form so the ? follows the path directly, with no
            // slash added the way withAppendedPath would add one.
            url = new URL(uri.toString() + uriQuery);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Copy content from an InputStream to an OutputStream
     *
     * @param in source stream (to read data from)
     * @param out destination stream (to write data to)
     * @throws IOException on I/O problem
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 4096-byte chunks until read reports end of stream with -1. Only the bytes
        // actually read are written, so a short final chunk is not padded.
        byte[] buffer = new byte[4096];
        while (true) {
            int readCount = in.read(buffer);
            if (readCount == -1) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
    }

    /**
     * Prepare an HTTP GET connection with appropriate authorisation credentials
     *
     * @param url address to query
     * @param username login to server
     * @param password login to server
     * @return low-level connection object
     * @throws IOException on exception to open connection or IO problem
     */
    private HttpsURLConnection openGetConnection(URL url, String username, String password, boolean trustAny) throws IOException {
        // The device id from preferences accompanies every connection. trustAny goes straight to
        // HttpsConnections, which decides how certificates are checked.
        HttpsURLConnection con = HttpsConnections.openConnection(url, trustAny, settings.getDeviceId());
        String authString = username + ":" + password;
        byte[] credentials = Base64.getEncoder().encode(authString.getBytes());
        con.setRequestProperty("Authorization", "Basic " + new String(credentials));
        con.setRequestMethod("GET");
        return con;
    }

    /**
     * Prepare an HTTP POST connection with appropriate authorisation credentials
     *
     * @param url address to query
     * @param username login to server
     * @param password login to server
     * @return low-level connection object
     * @throws IOException on exception to open connection or IO problem
     */
    private HttpsURLConnection openPostConnection(URL url, String username, String password, boolean trustAny) throws IOException {
        HttpsURLConnection con = HttpsConnections.openConnection(url, trustAny, settings.getDeviceId());
        String authString = username + ":" + password;
        byte[] credentials = Base64.getEncoder().encode(authString.getBytes());
        con.setRequestProperty("Authorization", "Basic " + new String(credentials));
        // POST plus setDoOutput(true) lets callers write a body with getOutputStream. Without
        // output enabled, getOutputStream would throw.
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        return con;
    }

    /**
     * Attempt to establish the HTTP connection and strip HTTP errors out into meaningful messages.
     * Opens the stream if everything succeeds.
     *
     * @param con connection object
     * @return open input stream
     * @throws SyncException on any error
     */
    private InputStream connectForStream(HttpsURLConnection con) throws SyncException {
        InputStream is = null;

        int i = 2; // Make a second attempt if pipe is broken
        // The counter starts at 2, so there are at most two attempts on the same connection
        // object.
        do {
            try {
                // connect() is ignored if the connection is already open, for example after a
                // request body was written through getOutputStream.
                con.connect();
                // Only 200 counts as success. 403, 401 and 404 get specific messages, and every
                // other code becomes an unexpected-response error, including other 2xx codes such
                // as 204.
                int responseCode = con.getResponseCode();
                if( responseCode == HttpsURLConnection.HTTP_FORBIDDEN ) {
                    throw new SyncException("Not authorised to access this resource");
                } else if( responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED ) {
                    throw new SyncException("Invalid credentials");
                } else if( responseCode == HttpsURLConnection.HTTP_NOT_FOUND ) {
                    // serverSupportsPin compares exception text against this wording, so changing
                    // the message affects that method.
                    throw new SyncException("Endpoint not found. Likely that feature isn't supported");
                } else if( responseCode != HttpsURLConnection.HTTP_OK ) {
                    throw new SyncException("Unexpected server response " + con.getResponseMessage() + " for " + con.getRequestMethod());
                }
                is = con.getInputStream();
            } catch(SyncException e) {
                // Status errors raised above pass through unchanged, ahead of the more general
                // handlers below.
                throw e;
            } catch(IllegalArgumentException e ) {
                // URL is not recognised
                throw new SyncException("Invalid host address");
            } catch (UnknownHostException e) {
                // Failed to connect
                throw new SyncException("Connectivity problem (unknown host).");
            } catch (SSLException e) {
                // Failed to connect
                String errorMsg = e.getMessage();
                // Matching roken pipe covers both Broken pipe and broken pipe. continue jumps to
                // the loop test, which retries while attempts remain.
                if( ! TextUtils.isEmpty(errorMsg) && errorMsg.contains("roken pipe") )
                    continue;       // broken pipe, try again
                // Every other SSLException is reported with this single message, whatever the
                // actual TLS failure was.
                throw new SyncException("SSL certificate is self-signed.");
            } catch (IOException e) {
                // I/O problem while reading response
                String errorMsg = e.getMessage();
                if( ! TextUtils.isEmpty(errorMsg) && errorMsg.contains("roken pipe") )
                    continue;       // broken pipe, try again
                throw new SyncException("Problem reading response for " + con.getRequestMethod(), e);
            }
        } while( null == is && --i > 0 );
        return is;
    }

    /**
     * Read the response of the connection and pass it to the provided handler for parsing
     *
     * @param conn command/connection to use
     * @param handler object to receive the returned data for parsing
     * @throws IOException on I/O problem
     */
    private void dispatchResponse(ServerConfig config, HttpsURLConnection conn, ServerSyncTask handler) throws IOException {
        // Reads through getInputStream directly instead of connectForStream, so the status code
        // gets no translation here. A 4xx or 5xx reply makes getInputStream throw an IOException,
        // which reaches the caller unwrapped.
        InputStream responseStream = conn.getInputStream();
        // Attempt to read response
        if (null != responseStream) {
            try {
                String response = readText(responseStream);
                // The handler gets the raw reply text together with the shared ContentResolver. A
                // SyncException thrown by the handler is rethrown unchanged.
                handler.sync(config, response, contentResolver);
            } catch (SyncException e) {
                throw e;
            } catch (IOException e) {
                throw new SyncException("I/O problem while parsing response for " + conn.getRequestMethod(), e);
            } finally {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
    }

    /**
     * Query the server for trend data over a time range
     *
     * @param username login to server
     * @param password login to server
     * @return details object
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public TrendData fetchTrend(ServerConfig config, String username, String password) throws SyncException {
        JSONObject obj;
        String response = null;
        try {
            // timeRangeUrl builds the query from the config's batch size, max age, offset as a
            // start instant, and cache key.
            URL url = timeRangeUrl(config);
            // Opened without credentials; readWithAuth adds the Authorization header before the
            // connection is made.
            HttpsURLConnection conn = HttpsConnections.openConnection(url, config.isSelfSignedCert(), settings.getDeviceId());
            response = readWithAuth(conn, username, password);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }

        try {
            // An empty response, which is what an unobtainable stream leaves behind, or any
            // non-JSON text fails here and is reported as a parse problem for the configured path.
            obj = new JSONObject(response);
            return TrendData.fromJson(obj);
        } catch(JSONException e) {
            throw new SyncException("Problem parsing response for \"" + config.getPath() + "\" request.", e);
        }

    }

    /**
     * Trigger a GetStats call to the server, handling the response through the callback specified
     *
     * @param username login to server
     * @param password login to server
     * @param handler callback method to handle the server response
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public void fetchToHandler(ServerConfig config, String username, String password, ServerSyncTask handler) throws SyncException {
        String response;
        try {
            // Uses the semicolon-parameter stats URL. The reply is not parsed here but passed
            // whole to the handler.
            URL url = statsUrl(config);
            HttpsURLConnection conn = HttpsConnections.openConnection(url, config.isSelfSignedCert(), settings.getDeviceId());
            response = readWithAuth(conn, username, password);
            // Runs inside the try block, so a SyncException raised by the handler is also rethrown
            // as is.
            handler.sync(config, response, contentResolver);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }
    }

    /**
     * Posts a JSON comment to the alarm action URL, built from cache key, condition name, action
     * and duration. The reply is then handed to the handler through dispatchResponse.
     */
    public void postAlarmAction(ServerConfig config, String username, String password, ServerSyncTask handler) throws SyncException {
        URL url = alarmActionUrl(config);
        try {
            // openPostConnection sets Authorization, POST and output mode before anything is
            // written.
            HttpsURLConnection conn = openPostConnection(url, username, password, config.isSelfSignedCert());
            String payload = config.getComment();

            // A null or empty comment becomes empty text, so the body is at least {"Comment": ""}.
            if( TextUtils.isEmpty(payload) ) {
                payload = "";
            }
            // JSONObject.quote adds the surrounding quotes and escapes the text. A comment He said
            // "hi" becomes "He said \"hi\"", so the hand-built body stays valid JSON.
            String message = "{\"Comment\": " + JSONObject.quote(payload) + "}";

            conn.setRequestProperty("Content-Type", "application/json");
            byte[] outputInBytes = message.getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write( outputInBytes );
            os.close();

            // Because dispatchResponse skips connectForStream, an HTTP error status arrives as an
            // IOException and is wrapped below with the configured path.
            dispatchResponse(config, conn, handler);
        } catch (SyncException e) {
            throw e;
        } catch (IOException e) {
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }

    }

    /**
     * Issue a SetValue request to the server for the provided URI
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public void setValue(ServerConfig config, String username, String password) throws SyncException {
        // valueUrl already puts the value into the URL for non-string types, so only type 5 needs
        // a request body.
        URL url = valueUrl(config);
        try {
            HttpsURLConnection conn = openPostConnection(url, username, password, config.isSelfSignedCert());
            // Type 5 sends {"StringValue": "<text>"}. A null or empty value is sent as an empty
            // string.
            if( 5 == config.getControlType() ) {
                String payload = config.getControlValue();

                if( TextUtils.isEmpty(payload) ) {
                    payload = "";
                }
                String message = "{\"StringValue\": " + JSONObject.quote(payload) + "}";

                conn.setRequestProperty("Content-Type", "application/json");
                byte[] outputInBytes = message.getBytes(StandardCharsets.UTF_8);
                OutputStream os = conn.getOutputStream();
                os.write( outputInBytes );
                os.close();
            }
            // Success is decided by the status check inside connectForStream. The reply body
            // itself is never read.
            InputStream is = connectForStream(conn);
            // Just close the stream to complete the request
            is.close();
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }
    }

    /**
     * Posts the device position as JSON to entityUrl and hands the reply to the handler. Failures
     * are only printed, never thrown, and nothing is returned, so the caller cannot tell whether
     * the post succeeded.
     */
    public void postLocation(ServerConfig config, String username, String password, Location location, ServerSyncTask handler) {
        URL url = entityUrl(config);
        try {
            HttpsURLConnection conn = openPostConnection(url, username, password, config.isSelfSignedCert());

            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject jsonRequest = new JSONObject();
            // Latitude, longitude, position accuracy, altitude and altitude accuracy are always
            // sent, whatever the Location reports for them.
            jsonRequest.put("Latitude", location.getLatitude());
            jsonRequest.put("Longitude", location.getLongitude());
            jsonRequest.put("PositionAccuracy", location.getAccuracy());
            jsonRequest.put("Altitude", location.getAltitude());
            jsonRequest.put("AltitudeAccuracy", location.getVerticalAccuracyMeters());
            float speed = location.getSpeed();
            // Speed and Heading are added only for values of 0 or more. A negative value leaves
            // that key out of the body.
            if( speed >= 0 ) {
                jsonRequest.put("Speed", speed);
            }
            float bearing = location.getBearing();
            if( bearing >= 0 ) {
                jsonRequest.put("Heading", bearing);
            }

            // Content-Type was set above, before getOutputStream opens the connection and fixes
            // the headers.
            byte[] outputInBytes = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write( outputInBytes );
            os.close();

            dispatchResponse(config, conn, handler);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Issue a POST request to the server for the object URI
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public void sendAction(ServerConfig config, String username, String password) throws SyncException {
        // POST with no body to the object URL. Returning normally means the server answered 200.
        URL url = objectUrl(config);
        try {
            HttpsURLConnection conn = openPostConnection(url, username, password, config.isSelfSignedCert());
            InputStream is = connectForStream(conn);
            // Just close the stream to complete the request
            is.close();
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }
    }

    /**
     * Probes the admin PIN endpoint without credentials. A true result means connectForStream
     * returned without throwing.
     */
    public boolean serverSupportsPin(String address, boolean trustSelfSigned) throws SyncException {
        boolean isSupported = false;

        URL url = adminPinUrl(address);
        HttpsURLConnection conn;
        try {
            // A failure to open the connection is always reported as an error, never as a false
            // result.
            conn = HttpsConnections.openConnection(url, trustSelfSigned, settings.getDeviceId());
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"ServerSupportsPin\" request.", e);
        }
        try {
            InputStream is = connectForStream(conn);
            if( null != is ) {
                is.close();
            }
            // Reached whenever connectForStream returns normally, including when it returns a null
            // stream after two broken pipes.
            isSupported = true;
        } catch (SyncException e) {
            if( ! e.toString().startsWith("Endpoint not found. Likely that feature isn't supported") ) {
                throw e;
            }
        } catch (IOException e) {
            // NOP
        }
        return isSupported;
    }

    /**
     * Posts {"name": second, "title": third} from the triple to pathUrl and hands the reply to the
     * handler. The first element of the triple is used only in the failure toast.
     */
    public void postNameTitle(ServerConfig config, String username, String password, StringTriple methodAction, ServerSyncTask handler) {
        try {
            HttpsURLConnection conn = openPostConnection(pathUrl(config), username, password, config.isSelfSignedCert());
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("name", methodAction.getSecond());
            jsonRequest.put("title", methodAction.getThird());
            byte[] outputInBytes = jsonRequest.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write( outputInBytes );
            os.close();
            dispatchResponse(config, conn, handler);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // On failure, the user sees a toast built from the first and third parts, for example
            // Failed to execute 'A.T'. Nothing is thrown to the caller.
            ClearSCADAApplication.showToastOnMainThread("Failed to execute '" + methodAction.getFirst() + "." + methodAction.getThird() + "'", Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends the PIN in an AccessPin header, with no Authorization header, to the device PIN
     * endpoint, and parses the JSON reply into a CommandResult.
     */
    public CommandResult validatePin(String address, boolean trustSelfSigned, String pin) throws SyncException {
        CommandResult result = null;

        URL url = devicePinUrl(address);
        InputStream is;
        try {
            HttpsURLConnection conn = HttpsConnections.openConnection(url, trustSelfSigned, settings.getDeviceId());
            // addRequestProperty must run before connectForStream connects. The request method
            // stays at HttpURLConnection's default, GET.
            conn.addRequestProperty("AccessPin", pin);
            is = connectForStream(conn);
            // A null stream only occurs after two broken pipes; the method then returns null
            // instead of a result.
            if( is == null ) {
                return (null);
            }
            String response;
            try {
                response = readText(is);
                // The reply must be one JSON object. An empty or non-JSON body becomes a
                // SyncException naming the request method.
                JSONObject obj = new JSONObject(response);
                result = CommandResult.fromJson(obj);
            } catch (JSONException e) {
                throw new SyncException("Problem parsing response for " + conn.getRequestMethod(), e);
            } catch (IOException e) {
                throw new SyncException("I/O problem while parsing response for " + conn.getRequestMethod(), e);
            } finally {
                try {
                    // Closed on every path once the stream was obtained. Close failures are
                    // ignored so they cannot hide the parse outcome.
                    is.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"ValidatePin\" request.", e);
        }
        return result;
    }

    /**
     * Issue a GetObject call to the server to fetch a single Control Point including alarm highlighting
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @return details object
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public ControlPoint fetchControlPoint(ServerConfig config, String username, String password) throws SyncException {
        JSONObject obj;
        String response = null;
        try {
            // Same fetch-then-parse pattern as fetchItem and fetchStatus; they differ only in
            // which model class is built from the JSON object.
            URL url = objectUrl(config);
            HttpsURLConnection conn = HttpsConnections.openConnection(url, config.isSelfSignedCert(), settings.getDeviceId());
            response = readWithAuth(conn, username, password);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }

        try {
            obj = new JSONObject(response);
            // A reply that is a JSON array rather than an object fails with JSONException and is
            // reported as a parse problem.
            return ControlPoint.fromJson(obj);
        } catch(JSONException e) {
            throw new SyncException("Problem parsing response for \"" + config.getPath() + "\" request.", e);
        }

    }

    /**
     * Declares no checked exception, and every failure caught as IOException becomes a null
     * result. config is used only for its self-signed certificate flag; address and path come from
     * the separate arguments.
     */
    public ServerVersionInfo fetchVersionInfo(String username, String password, String address, ServerConfig config, String path) {
        URL url = versionInfoUrl(address, path);
        ServerVersionInfo summary = null;
        InputStream is;
        try {
            // Unlike the fetch methods, credentials are attached here by openGetConnection rather
            // than by readWithAuth.
            HttpsURLConnection conn = openGetConnection(url, username, password, config.isSelfSignedCert());
            is = connectForStream(conn);
            // A null stream after two broken pipes returns null, the same value the error path
            // produces.
            if( is == null ) {
                return (null);
            }
            String response;
            try {
                response = readText(is);
                JSONObject obj = new JSONObject(response);
                // Parsing happens inside the inner try, so a JSON problem is rewrapped with the
                // request method name before reaching the outer catch.
                summary = ServerVersionInfo.fromJson(obj);
            } catch (JSONException e) {
                throw new SyncException("Problem parsing response for " + conn.getRequestMethod(), e);
            } catch (IOException e) {
                throw new SyncException("I/O problem while parsing response for " + conn.getRequestMethod(), e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            summary = null;
        }
        return summary;
    }

    /**
     * Post a search query to the server
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @param query search criteria
     * @return search results, null on failure
     */
    public BrowseResult searchDb(ServerConfig config, String username, String password, SearchBase query) {
        // Stays null on failure, so the caller receives null after the toast has been shown.
        BrowseResult results = null;
        try {
            URL url = entityUrl(config);
            HttpsURLConnection conn = openPostConnection(url, username, password, config.isSelfSignedCert());
            JSONObject jsonRequest = new JSONObject();
            // The body is {"base": ..., "name": ...}. org.json's put with a null value removes the
            // key, so a missing criterion is left out rather than sent as null.
            jsonRequest.put("base", query.getBase());
            jsonRequest.put("name", query.getCriteriaName());


            // postWithAuth sets Authorization again from the same credentials, adds Content-Type
            // and writes the body before reading the reply.
            String response = postWithAuth(conn, username, password, jsonRequest.toString());
            // The reply must be one JSON object. An empty reply makes this throw and ends in the
            // toast path.
            results = BrowseResult.fromJson(new JSONObject(response));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // The toast shows the query's toString text, and this method returns null to the
            // caller.
            ClearSCADAApplication.showToastOnMainThread("Failed searchDB '" + query.toString(), Toast.LENGTH_LONG);
        }
        return results;
    }

    /**
     * Ask the server to change the device access PIN
     *
     * @param address IP address or hostname of server to query
     * @param trustSelfSigned certificate option used when talking to server
     * @param oldPin previous access token needs validating
     * @param newPin new access token for setting
     * @return true/false
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public boolean changePin(String address, boolean trustSelfSigned, String oldPin, String newPin) throws SyncException {
        boolean result = false;
        URL url = devicePinUrl(address);

        HttpsURLConnection conn;
        InputStream is = null;
        try {
            // No Authorization header is sent. The old PIN travels in the AccessPin header and
            // again in the JSON body.
            conn = HttpsConnections.openConnection(url, trustSelfSigned, settings.getDeviceId());
            conn.addRequestProperty("AccessPin", oldPin);
            conn.setRequestProperty("Content-Type", "application/json");
            // The PUT method and output mode must both be set before getOutputStream below opens
            // the connection.
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);

            String oldPassword = oldPin;
            String message;
            if( TextUtils.isEmpty(oldPassword) ) {
                oldPassword = "";
            }
            // The body is built by string concatenation, with JSONObject.quote escaping each PIN.
            // Null or empty PINs become empty strings, so old PIN 1234 and new PIN 5678 give
            // {"OldPin": "1234", "NewPin": "5678"}.
            message = "{\"OldPin\": " + JSONObject.quote(oldPassword) + ", ";

            String newPassword = newPin;
            if( TextUtils.isEmpty(newPassword) ) {
                newPassword = "";
            }
            message += "\"NewPin\": " + JSONObject.quote(newPassword) + "}";

            try {
                byte[] outputInBytes = message.getBytes(StandardCharsets.UTF_8);
                OutputStream os = conn.getOutputStream();
                os.write( outputInBytes );
                os.close();
            } catch (UnsupportedEncodingException e) {
                throw new SyncException("UnsupportedEncodingException", e);
            }
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"ChangePin\" request.", e);
        }

        // Second phase: writing the body has already connected, so connectForStream mainly checks
        // the status and opens the reply stream.
        try {
            is = connectForStream(conn);
            String response = readText(is);
            // The reply is read as plain text, not JSON. After lower-casing, anything that starts
            // with true means success, so True or TRUE followed by a newline gives true, and any
            // other text gives false.
            result = response.toLowerCase().startsWith("true");
        } catch(IOException e) {
            throw new SyncException("I/O problem while parsing response for " + conn.getRequestMethod(), e);
        } finally {
            // is stays null if connectForStream threw, so close is attempted only on a stream that
            // was actually opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        return result;
    }

    /**
     * Issue a request to the server to verify basic authentication credentials
     *
     * @param address IP address or hostname of server to query
     * @param pathComponent path to entity to query for
     * @param username login for server
     * @param password login for server
     * @param trustSelfSigned certificate option used when talking to server
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public void checkCredentials(String address, String pathComponent, String username, String password, boolean trustSelfSigned) throws SyncException {
        // A GET to the browse URL acts as the credential test. Returning normally means status
        // 200, while 401 or 403 arrive as SyncException messages from connectForStream.
        URL url = browseUrl(address, pathComponent);
        InputStream is = null;
        try {
            HttpsURLConnection conn = HttpsConnections.openConnection(url, trustSelfSigned, settings.getDeviceId());
            String authString = username + ":" + password;
            byte[] credentials = Base64.getEncoder().encode(authString.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + new String(credentials));
            is = connectForStream(conn);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"CheckCredentials\" request.", e);
        } finally {
            // The reply body is never read. The stream is opened only to complete the status check
            // and is closed here.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
    }

    /**
     * Trigger a call to the server for the object URI, handling the response through the callback specified
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @param handler callback method to handle the server response
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public void fetchWithHandler(ServerConfig config, String username, String password, ServerSyncTask handler) throws SyncException {
        String response;
        try {
            // Same as fetchToHandler but against objectUrl, so the URL is
            // .../v1/[scada]/path/[cache key] with no paging or period parameters.
            URL url = objectUrl(config);
            HttpsURLConnection conn = HttpsConnections.openConnection(url, config.isSelfSignedCert(), settings.getDeviceId());
            response = readWithAuth(conn, username, password);
            handler.sync(config, response, contentResolver);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }
    }

    /**
     * Fetch a view item for the object URI from the server
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @return details object
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public ViewItem fetchItem(ServerConfig config, String username, String password) throws SyncException {
        JSONObject obj;
        String response = null;
        try {
            URL url = objectUrl(config);
            HttpsURLConnection conn = HttpsConnections.openConnection(url, config.isSelfSignedCert(), settings.getDeviceId());
            response = readWithAuth(conn, username, password);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }

        try {
            // The reply must be a single JSON object; any other shape is reported as a parse
            // problem for the configured path.
            obj = new JSONObject(response);
            return ViewItem.fromJson(obj);
        } catch(JSONException e) {
            throw new SyncException("Problem parsing response for \"" + config.getPath() + "\" request.", e);
        }

    }

    /**
     * Fetch an icon asset from the server and store in local cache for use
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public void downloadIcon(ServerConfig config, String username, String password) throws SyncException {
        // Declared outside the try so the finally block can close whichever stream was actually
        // opened.
        InputStream inputStream = null;
        OutputStream outputStream = null;

        HttpsURLConnection conn;
        try {
            // Built from objectUrl, so the cache key is both the last URL segment and the key the
            // icon is saved under.
            conn = openGetConnection(objectUrl(config), username, password, config.isSelfSignedCert());
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            throw new SyncException("Problem executing for \"GetIcon\" request.", e);
        }

        try {
            inputStream = connectForStream(conn);
            Bitmap bm;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole image is buffered in memory first, because BitmapFactory.decodeByteArray
            // needs the complete byte array.
            outputStream = new BufferedOutputStream(out, 4096);

            copyStream(inputStream, outputStream);
            // flush pushes the BufferedOutputStream's last partial buffer into the byte array.
            // Without it, up to 4096 trailing bytes could be missing from toByteArray.
            outputStream.flush();

            byte[] bytes = out.toByteArray();
            // decodeByteArray returns null for data it cannot decode, and that null is passed on
            // to IconCache.saveIcon as is.
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            IconCache.saveIcon(context, config.getCacheKey(), bm);
            // Returning here skips cancelFetch, so cancelFetch runs only after an IOException has
            // been swallowed.
            return;
        } catch(IOException ignore) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // NOP
                }
            }
            if( outputStream != null ) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // NOP
                }
            }
        }
        // Reached only on the swallowed-IOException path, using the same cache key that saveIcon
        // would have used on success.
        IconCache.cancelFetch(config.getCacheKey());
    }

    /**
     * Issue a GetItemGroup call to the server to fetch a single Control Point status including alarm highlighting
     * Returns a summary object. See fetchControlPoint() for details
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @return details object
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public ItemGroup fetchStatus(ServerConfig config, String username, String password) throws SyncException {
        JSONObject obj;
        String response = null;
        try {
            URL url = objectUrl(config);
            HttpsURLConnection conn = HttpsConnections.openConnection(url, config.isSelfSignedCert(), settings.getDeviceId());
            response = readWithAuth(conn, username, password);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }

        try {
            obj = new JSONObject(response);
            // Uses objectUrl like fetchControlPoint. The config's path decides which resource is
            // requested, and the JSON object reply is parsed as an ItemGroup.
            return ItemGroup.fromJson(obj);
        } catch(JSONException e) {
            throw new SyncException("Problem parsing response for \"" + config.getPath() + "\" request.", e);
        }

    }

    /**
     * Fetch the list of attributes for the object URI from the server
     *
     * @param config contains the server details
     * @param username login for server
     * @param password login for server
     * @return details object
     * @throws SyncException on I/O error to distinguish from problems associated wth local persistence
     */
    public ArrayList<Attribute> fetchAttributes(ServerConfig config, String username, String password) throws SyncException {
        // Created before the request but filled only after a successful read. Any failure throws
        // instead of returning a partial list.
        ArrayList<Attribute> list = ListFactory.newList();
        JSONArray array;
        String response = null;
        try {
            URL url = objectUrl(config);
            HttpsURLConnection conn = HttpsConnections.openConnection(url, config.isSelfSignedCert(), settings.getDeviceId());
            response = readWithAuth(conn, username, password);
        } catch (SyncException e) {
            throw e;
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            throw new SyncException("Problem executing for \"" + config.getPath() + "\" request.", e);
        }

        try {
            // An empty array gives an empty list. An element that is not an object throws
            // JSONException, and the whole call fails.
            array = new JSONArray(response);

            for( int i = 0; i < array.length(); i++ ) {
                JSONObject obj = array.getJSONObject(i);
                Attribute item = Attribute.fromJson(obj);
                list.add(item);
            }
            return list;
        } catch(JSONException e) {
            throw new SyncException("Problem parsing response for \"" + config.getPath() + "\" request.", e);
        }

    }

    /**
     * Trigger a GetServers call to the server to gather a list of primary servers
     *
     * @param serverAddress IP address or hostname of server to query
     * @param trustSelfSigned certificate option used when talking to server
     * @return details object
     * @throws SyncException on I/O error to distinguish from problems associated with local persistence
     */
    public AlarmSettingList fetchServers(String serverAddress, boolean trustSelfSigned) throws SyncException {
        AlarmSettingList data = null;
        URL url = serversUrl(serverAddress);
        
        // serversUrl gives null for a malformed address, such as a non-numeric port
        String host = url == null ? null : url.getHost();
        // Checked before any network use: a null URL or an empty host both give Invalid host
        // address.
        if( TextUtils.isEmpty(host) ) {
            throw new SyncException("Invalid host address");
        }

        InputStream is;
        // Kept null until openConnection succeeds, so the error path can tell whether a response
        // message can be requested.
        HttpsURLConnection conn = null;
        try {
            // No credentials are attached; only the device id and the certificate option go with
            // this request.
            conn = HttpsConnections.openConnection(url, trustSelfSigned, settings.getDeviceId());
            is = connectForStream(conn);
            if( is == null ) {
                return null;
            } else {
                try {
                    // Parses directly from the reply stream rather than reading it into text with
                    // readText first.
                    data = AlarmSettingList.fromStream(is);
                } catch (JSONException e) {
                    throw new SyncException("Problem parsing response for " + conn.getRequestMethod(), e);
                } catch (IOException e) {
                    throw new SyncException("I/O problem while parsing response for " + conn.getRequestMethod(), e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        } catch(IOException e) {
            // I/O problem (HTTP response) to distinguish from any local database access problem
            String responseString;
            // With no connection the detail is Unknown. Otherwise the server's status text is
            // appended, falling back to Unknown if asking for it also fails.
            if(null == conn) {
                responseString = "Unknown";
            } else {
                try {
                    responseString = conn.getResponseMessage();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    responseString = "Unknown";
                }
            }
            // The final message ends with that detail, for example ... returned Not Found, and the
            // original IOException is kept as the cause.
            throw new SyncException("Problem executing for \"GetServers\" request returned " + responseString, e);
        }

        return data;
    }
}
