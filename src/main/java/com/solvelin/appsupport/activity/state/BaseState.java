/*
 * Root of the saved state classes, each Serializable by default. The static pair writes a state to
 * a Parcel and reads it back: the write puts a one-byte persistence method first, then the object,
 * by Java serialization or through ParcelHelper's generic Parcelable path. The read must see the
 * same order, taking the byte first to choose the decoder. Subclasses that return
 * PERSISTENCE_METHOD_PARCELABLE must also implement Parcelable, or writing throws.
 */
package com.solvelin.appsupport.activity.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvelin.appsupport.helper.ParcelHelper;

import java.io.Serializable;

public abstract class BaseState implements Serializable {
	/**
	 * The two method codes stored ahead of every saved state; any other byte is rejected on read.
	 */
	public static final byte PERSISTENCE_METHOD_SERIALIZABLE = 0x01;
	public static final byte PERSISTENCE_METHOD_PARCELABLE = 0x02;
	private static final long serialVersionUID = 5005131293771505567L;

	public static void writeStateToParcel(BaseState state, Parcel parcel) {
		byte persistenceMethod = state.getPersistenceMethod();
		parcel.writeByte(persistenceMethod);

		if (persistenceMethod == PERSISTENCE_METHOD_SERIALIZABLE)
			parcel.writeSerializable(state);
		else if (persistenceMethod == PERSISTENCE_METHOD_PARCELABLE) {
			if (state instanceof Parcelable)
				ParcelHelper.writeGenericParcelable(parcel, (Parcelable) state);
			else
				throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state);
		}
		else
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
	}
	public static <S extends BaseState> S readStateFromParcel(Parcel parcel) {
		S s;
		byte persistenceMethod = parcel.readByte();
		if (persistenceMethod == BaseState.PERSISTENCE_METHOD_SERIALIZABLE)
			s = (S) parcel.readSerializable();
		else if (persistenceMethod == BaseState.PERSISTENCE_METHOD_PARCELABLE)
			s = (S) ParcelHelper.readGenericParcelable(parcel);
		else
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);

		// A state that decodes as null is treated as an error rather than passed on.
		if (s == null)
			throw new IllegalStateException("State object was read as null");
		return s;
	}

	protected BaseState() {
	}

	@Override
	public String toString() {
		// Gives, for example, "BaseActivityState()" when getPropertiesDebug isn't overridden.
		String v = getClass().getSimpleName();
		v += "(" + getPropertiesDebug() + ")";
		return v;
	}

	public String getPropertiesDebug() {
		return "";
	}

	/**
	 * The default is Java serialization; subclasses override this to choose Parcelable.
	 */
	public byte getPersistenceMethod() {
		return PERSISTENCE_METHOD_SERIALIZABLE;
	}
}
