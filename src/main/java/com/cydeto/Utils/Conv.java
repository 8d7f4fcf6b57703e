/*
 * Static helpers that convert dp to pixels and serialize objects to and from byte arrays.
 */
package com.cydeto.Utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Conv {

	public static float mDensity = -1;

	public static int dpToPx(int dp, Context context) {

		float mDensity = context.getResources().getDisplayMetrics().density;

		// Rounds to the nearest pixel: 16 dp at density 1.5 gives 24.
		return Math.round((float) dp * mDensity);
	}

	public static byte[] object2Bytes(Object o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// Throws NotSerializableException unless o and everything it references is serializable.
		oos.writeObject(o);
		return baos.toByteArray();
	}

	public static Object bytes2Object(byte raw[]) throws IOException,
			ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(raw);
		ObjectInputStream ois = new ObjectInputStream(bais);
		// raw must hold a stream written by object2Bytes, and its classes must be loadable.
		return ois.readObject();
	}
}
