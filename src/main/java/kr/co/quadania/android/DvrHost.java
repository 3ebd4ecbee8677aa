/*
 * Holds one DVR's connection details (id, name, address, port, login, password, email and phone)
 * and carries them between activities as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, because a Parcel stores no field names. The copy
 * constructor gives a second holder with the same values; the String objects themselves are
 * shared.
 */
package kr.co.quadania.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the "dvr" table. It travels between the activities as the "dvrHost" extra.
 */
public class DvrHost implements Parcelable {

	/**
	 * The platform looks up this field by name to rebuild a DvrHost from a Parcel.
	 */
	public static final Parcelable.Creator<DvrHost> CREATOR = new DvrHostCreator();

	/**
	 * Stays -1 until setId or a parcel gives it a value; in the tests, saved rows carry ids from 1
	 * upward.
	 */
	int dvrId = -1;
	String name;
	String address;
	int port;
	String loginId;
	String password;
	String email;
	String phone;

	public DvrHost() {
	}

	public DvrHost(Parcel parcel) {
		// Order here is int, string, string, int, then four strings, exactly as writeToParcel
		// writes them; a field added to one side must be added to the other at the same position.
		dvrId = parcel.readInt();
		name = parcel.readString();
		address = parcel.readString();
		port = parcel.readInt();
		loginId = parcel.readString();
		password = parcel.readString();
		email = parcel.readString();
		phone = parcel.readString();
	}

	public DvrHost(DvrHost host) {
		dvrId = host.dvrId;
		name = host.name;
		address = host.address;
		port = host.port;
		loginId = host.loginId;
		password = host.password;
		email = host.email;
		phone = host.phone;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(dvrId);
		parcel.writeString(name);
		parcel.writeString(address);
		parcel.writeInt(port);
		parcel.writeString(loginId);
		parcel.writeString(password);
		parcel.writeString(email);
		parcel.writeString(phone);
	}

	public int getId() {
		return dvrId;
	}

	public void setId(int id) {
		dvrId = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
