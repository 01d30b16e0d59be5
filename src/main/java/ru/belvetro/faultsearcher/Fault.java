/*
 * Holds one fault's system id, description and decision text and lets it travel inside a Parcel.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order, the
 * int first and then the two strings, or values land in the wrong fields.
 */
package ru.belvetro.faultsearcher;

import android.os.Parcel;
import android.os.Parcelable;

public class Fault implements Parcelable {

	public int Sys_id;
	public String Description; 
	public String Decision;


	public static final Parcelable.Creator<Fault> CREATOR = new Parcelable.Creator<Fault>() {
		@Override
		public Fault createFromParcel(Parcel parcel){
			return new Fault(parcel);
		}
		
		@Override
		public Fault[] newArray(int size){
			return new Fault[size];
		}
	};

	public Fault(int id, String description, String decision){
		Sys_id = id;
		Description = description;
		Decision = decision;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		
		parcel.writeInt(Sys_id);
		
		parcel.writeString(Description);
		
		parcel.writeString(Decision);
	}
	
	private Fault(Parcel parcel) {
		Sys_id = parcel.readInt(); 
		Description = parcel.readString();
		Decision = parcel.readString();
	}


}
