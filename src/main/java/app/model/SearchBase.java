package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable pairing of a search base with a criteria name and a criteria description.
 */
public class SearchBase implements Parcelable {
	private String base;

	private String criteriaDescription; //"Search Description"
	private String criteriaName;		//"name"

	/**
   	 * Parcelable requires an object that implements Parcelable.Creator called CREATOR.
   	 * The Parcelable.Creator instance that will generate instances for an incoming Parcel.
   	 */
	public static final Creator<SearchBase> CREATOR = new Parcelable.Creator<SearchBase>() {
			public SearchBase createFromParcel(Parcel source) {
				return new SearchBase(source);
			}

			public SearchBase[] newArray(int size) {
				return new SearchBase[size];
			}
		};

	/**
	 * Creates a SearchBase.
	 * @param base as the found search criteria
	 * @param criteriaName as search name
	 * @param criteriaDescription as search description
	 */
	public SearchBase(String base, String criteriaName, String criteriaDescription) {
		this.base = base;
		this.criteriaName = criteriaName;
		this.criteriaDescription = criteriaDescription;
	}

	/**
	 * Reads a base name, search name and description from a Parcel.
	 * @param parcel as the source Parcel
	 */
	public SearchBase(Parcel parcel) {
		// Read order must match writeToParcel: base, then name, then description. Changing one
		// without the other shifts every field.
		base = parcel.readString();
		criteriaName = parcel.readString();
		criteriaDescription = parcel.readString();
	}

	/**
	 * Returns the assigned text base
	 * @return a string value for the assigned base
	 */
	public String getBase() {
		return base;
	}

	/**
	 * Returns the assigned search description
	 * @return a string value for the assigned search description
	 */
	public String getCriteriaDescription() {
		return criteriaDescription;
	}

	/**
	 * Returns the assigned search name
	 * @return a string value for the assigned search name
	 */
	public String getCriteriaName() {
		return criteriaName;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SearchBase:"+base+" ; Search Critera, Name:"+criteriaName+" ; Search Description: "+criteriaDescription;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel aParcel, int flags) {
		// Keep this order in step with the Parcel constructor.
		aParcel.writeString(base);
		aParcel.writeString(criteriaName);
		aParcel.writeString(criteriaDescription);
	}
}
