/*
 * Carries one server's connection details and the parameters for a request to it. The host, name,
 * path, cache key and certificate flag are fixed at construction. Paging, age, alarm and control
 * values start at defaults and are changed through setters before use. markFinished sets a flag
 * that nothing here clears.
 */
package app.model;

public class ServerConfig {
    /**
     * The string request parameters all default to null, meaning no condition, comment, alarm
     * action or control value is set until a setter supplies one.
     */
    private static final String DEFAULT_CONDITION_NAME = null;
    private static final String DEFAULT_COMMENT = null;
    private static final String DEFAULT_ALARM_ACTION = null;
    private static final String DEFAULT_CONTROL_VALUE = null;

    private final String hostAddress;
    private final String scadaName;
    private final String path;
    private final String cacheKey;
    private final boolean selfSignedCert;

    private String childOfInterest;
    private long maxAgeMinutes;
    private long batchSize;
    private long offset;
    private String conditionName;
    private String comment;
    private String alarmAction;
    private String controlValue;
    private int controlType;
    private boolean finished;

    public ServerConfig(String hostAddress, String scadaName, String path,
            String cacheKey, String selfSignedCert) {
        this.hostAddress = hostAddress;
        this.scadaName = scadaName;
        this.path = path;
        this.cacheKey = cacheKey;
        // Any case of "true", such as "TRUE", gives true and every other string gives false; a
        // null argument throws NullPointerException.
        this.selfSignedCert = selfSignedCert.equalsIgnoreCase("true") ? true : false;

        // Defaults are a maximum age of 24 * 60 = 1440 minutes (one day), batches of 500 with no
        // setter to change them, and a start at offset 0.
        maxAgeMinutes = 24 * 60;
        batchSize = 500;
        offset = 0;
        conditionName = DEFAULT_CONDITION_NAME;
        controlValue = DEFAULT_CONTROL_VALUE;
        comment = DEFAULT_COMMENT;
        alarmAction = DEFAULT_ALARM_ACTION;
        controlType = 0;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getPath() {
        return path;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getComment() {
        return comment;
    }

    public String getConditionName() {
        return conditionName;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public String getAlarmAction() {
        return alarmAction;
    }

    public long getOffset() {
        return offset;
    }

    public long getMaxAgeMinutes() {
        return maxAgeMinutes;
    }

    public int getControlType() {
        return controlType;
    }

    public String getControlValue() {
        return controlValue;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getScadaName() {
        return scadaName;
    }

    public boolean isSelfSignedCert() {
        return selfSignedCert;
    }

    public void setChildOfInterest(String childOfInterest) {
        this.childOfInterest = childOfInterest;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    public void setAlarmAction(String alarmAction) {
        this.alarmAction = alarmAction;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setMaxAgeMinutes(long maxAgeMinutes) {
        this.maxAgeMinutes = maxAgeMinutes;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    public void setControlValue(String controlValue) {
        this.controlValue = controlValue;
    }

    /**
     * One-way: once called, isFinished returns true for the life of this object.
     */
    public void markFinished() {
        finished = true;
    }
}
