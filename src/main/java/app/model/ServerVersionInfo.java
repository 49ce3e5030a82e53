/*
 * Holds a server's name plus a description and version number for each of its three services. It
 * is filled from the version JSON that the REST services return and sent between components as a
 * Parcel. writeToParcel and the parcel constructor use the same field order: the name, then the
 * description and version for the central, companion and scada services in turn.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Returns basic server name and version information.
 */
public class ServerVersionInfo implements Parcelable {
    public static final Parcelable.Creator<ServerVersionInfo> CREATOR = new Parcelable.Creator<ServerVersionInfo>() {
        public ServerVersionInfo createFromParcel(Parcel source) {
            return new ServerVersionInfo(source);
        }

        public ServerVersionInfo[] newArray(int size) {
            return new ServerVersionInfo[size];
        }
    };
    private String centralServiceDescription;
    private int centralServiceVersion;
    private String companionServiceDescription;
    private int companionServiceVersion;

    private String scadaServiceDescription;
    private int scadaServiceVersion;
    private String serverName;

    /**
     * Private, so outside code gets instances only through fromJson or a Parcel.
     */
    private ServerVersionInfo() {
    }

    /**
     * Deserialize the incoming parcel.
     * 
     * @param source
     */
    public ServerVersionInfo(Parcel source) {
        serverName = source.readString();
        centralServiceDescription = source.readString();
        centralServiceVersion = source.readInt();
        companionServiceDescription = source.readString();
        companionServiceVersion = source.readInt();
        scadaServiceDescription = source.readString();
        scadaServiceVersion = source.readInt();
    }

    /**
     * Construct a ServerVersionInfo object from the result of a query to the Scada
     * REST services.
     * 
     * 
     * @param result the version JSON object
     * @return populated a ServerVersionInfo.
     */
    public static ServerVersionInfo fromJson(JSONObject result) {
        // Fields start as null and 0, and keep those values for any key that is not reached.
        ServerVersionInfo vi = new ServerVersionInfo();
        // Keys are read in order, and the first missing or mistyped one ends the block. Its
        // exception is discarded and the object is still returned, so the result is never null.
        // For example, without "companionServiceVersion" the name, the central description and
        // version, and the companion description are set, while the companion version and both
        // scada fields stay 0 or null.
        try {
            vi.serverName = result.getString("serverName");
            vi.centralServiceDescription = result
                    .getString("centralServiceVersionDescription");
            vi.centralServiceVersion = result.getInt("centralServiceVersion");
            vi.companionServiceDescription = result.getString("companionServiceVersionDescription");
            vi.companionServiceVersion = result.getInt("companionServiceVersion");
            vi.scadaServiceDescription = result.getString("scadaServiceVersionDescription");
            vi.scadaServiceVersion = result.getInt("scadaServiceVersion");
        } catch (Exception e) {
        }
        return vi;
    }

    /**
     * Get the version number of the central service.
     * 
     * @return the version number.
     */
    public int getCentralServiceVersion() {
        return centralServiceVersion;
    }

    /**
     * Get the version number of the companion service.
     * 
     * @return the version number.
     */
    public int getCompanionServiceVersion() {
        return companionServiceVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Shows the server name and the three descriptions; the version numbers are left out.
        return "'"
                + serverName + "' - Versions:\n" + "CentralWebServer, " + centralServiceDescription
                + "; Companion Service, " + companionServiceDescription + "; Scada Service, "
                + scadaServiceDescription;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverName);
        dest.writeString(centralServiceDescription);
        dest.writeInt(centralServiceVersion);
        dest.writeString(companionServiceDescription);
        dest.writeInt(companionServiceVersion);
        dest.writeString(scadaServiceDescription);
        dest.writeInt(scadaServiceVersion);
    }
}
