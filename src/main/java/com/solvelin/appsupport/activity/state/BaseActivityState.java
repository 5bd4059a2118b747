/*
 * Per-activity state that carries screen orientation, a recreated flag and request callbacks. Its
 * static helpers save and restore a state object in a Bundle or an Intent. Each write first stores
 * the state's persistence method as a byte under the extra name plus ":serializationMethod", then
 * the state itself, using either Java serialization or Parcelable. Each read takes that byte first
 * to choose the matching getter, and throws on an unknown method or a null result.
 */
package com.solvelin.appsupport.activity.state;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;

public class BaseActivityState extends BaseState {
	private static final long serialVersionUID = 5280176261355715928L;
	private final static String SERIALIZATION_METHOD_SUFFIX = ":serializationMethod";
	/**
	 * Starts as ORIENTATION_UNDEFINED until an orientation is stored.
	 */
	public int screenOrientation = Configuration.ORIENTATION_UNDEFINED;
	public boolean recreated = false;
	/** For reading result from intent */
	public final SerializableSparseArray<StaticRequestCallback> requestCallbacks = new SerializableSparseArray<>();

	public static void writeStateToBundle(BaseActivityState s, Bundle bundle, final String extraName) {
		byte persistenceMethod = s.getPersistenceMethod();
		// For example, with extraName "state" the method byte goes under
		// "state:serializationMethod" and the object under "state".
		bundle.putByte(extraName + SERIALIZATION_METHOD_SUFFIX, persistenceMethod);

		if (persistenceMethod == BaseState.PERSISTENCE_METHOD_SERIALIZABLE)
			bundle.putSerializable(extraName, s);
		else if (persistenceMethod == BaseState.PERSISTENCE_METHOD_PARCELABLE) {
			if (s instanceof Parcelable)
				bundle.putParcelable(extraName, (Parcelable) s);
			else
				throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + s);
		}
		else
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
	}

	public static <S extends BaseActivityState> S readStateFromBundle(Bundle bundle, final String extraName) {
		S s;
		// A missing marker reads as 0 from the Bundle, which matches neither method and throws.
		byte persistenceMethod = bundle.getByte(extraName + SERIALIZATION_METHOD_SUFFIX);

		if (persistenceMethod == BaseState.PERSISTENCE_METHOD_SERIALIZABLE)
			s = (S) bundle.getSerializable(extraName);
		else if (persistenceMethod == BaseState.PERSISTENCE_METHOD_PARCELABLE)
			s = (S) bundle.getParcelable(extraName);
		else
			throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);

		if (s == null)
			throw new IllegalStateException("State object was read as null");
		return s;
	}

	public static void writeStateToIntent(BaseActivityState s, Intent intent, String extraName) {
		byte persistenceMethod = s.getPersistenceMethod();
		intent.putExtra(extraName + SERIALIZATION_METHOD_SUFFIX, persistenceMethod);

		if (persistenceMethod == BaseState.PERSISTENCE_METHOD_SERIALIZABLE)
			intent.putExtra(extraName, s);
		else if (persistenceMethod == BaseState.PERSISTENCE_METHOD_PARCELABLE)
			intent.putExtra(extraName, (Parcelable) s);
		else throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
	}

	public static <S extends BaseActivityState> S readStateFromIntent(Intent intent, String extraName) {
		S s;
		// A missing marker defaults to -1 and ends in the "Unexpected persistence method"
		// exception.
		byte persistenceMethod = intent.getByteExtra(extraName + SERIALIZATION_METHOD_SUFFIX, (byte) -1);

		if (persistenceMethod == BaseState.PERSISTENCE_METHOD_SERIALIZABLE)
			s = (S) intent.getSerializableExtra(extraName);
		else if (persistenceMethod == BaseState.PERSISTENCE_METHOD_PARCELABLE)
			s = (S) intent.getParcelableExtra(extraName);
		else throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);

		if (s == null)
			throw new IllegalStateException("State object was read as null");
		return s;
	}
}
