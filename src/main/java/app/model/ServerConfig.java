package app.model;

/**
 * Connection and paging settings for one server. The identity fields are fixed; the paging and
 * query fields change during a sync.
 */
public class ServerConfig {
    /**
     * Null means the value is unset.
     */
    private static final String DEFAULT_TOKEN = null;
    private static final String DEFAULT_LOCALE = null;
    private static final String DEFAULT_SORT_ORDER = null;
    private static final String DEFAULT_FILTER = null;

    private final String serverName;
    private final String endpoint;
    private final String path;
    private final String cacheKey;
    private final boolean secure;

    private String label;
    private long maxAgeMinutes;
    private long batchSize;
    private long offset;
    private String token;
    private String locale;
    private String sortOrder;
    private String filter;
    private int retryCount;
    private boolean finished;

    public ServerConfig(String serverName, String endpoint, String path,
            String cacheKey, String secure) {
        this.serverName = serverName;
        this.endpoint = endpoint;
        this.path = path;
        this.cacheKey = cacheKey;
        // Only "true", in any letter case, gives true; any other text gives false. A null argument
        // throws.
        this.secure = secure.equalsIgnoreCase("true") ? true : false;

        // 24 * 60 = 1440, a maximum age of one day. Paging starts at offset 0 with batches of 500.
        maxAgeMinutes = 24 * 60;
        batchSize = 500;
        offset = 0;
        token = DEFAULT_TOKEN;
        filter = DEFAULT_FILTER;
        locale = DEFAULT_LOCALE;
        sortOrder = DEFAULT_SORT_ORDER;
        retryCount = 0;
    }

    public String getServerName() {
        return serverName;
    }

    public String getPath() {
        return path;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getLocale() {
        return locale;
    }

    public String getToken() {
        return token;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public long getOffset() {
        return offset;
    }

    public long getMaxAgeMinutes() {
        return maxAgeMinutes;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setMaxAgeMinutes(long maxAgeMinutes) {
        this.maxAgeMinutes = maxAgeMinutes;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * One-way: nothing here resets finished back to false.
     */
    public void markFinished() {
        finished = true;
    }
}
