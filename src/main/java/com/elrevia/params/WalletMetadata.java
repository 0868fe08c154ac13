/*
 * Holds descriptive metadata for a wallet item (twelve strings, a list of image strings and a map
 * of custom parameters) and converts it to and from two formats. serialise writes a binary layout:
 * a version 2 tag, the twelve strings in a fixed order, the image list, then typed custom
 * parameter entries. deserialse reads that layout back and falls back to version 1 string rules
 * when the leading tag is not recognised. The Parcelable path writes the same strings and
 * Java-serialises the custom map, and on reading accepts only array, java.lang and java.util
 * classes. setField and setListField assign fields by name through reflection, and mergeMetadata
 * overlays another instance onto this one.
 */
package com.elrevia.params;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletMetadata implements Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	/**
	 * Type code written before each custom parameter value. readCustomParamObject switches on the
	 * same codes, and any other code reads back as null.
	 */
	private static final int SERIALISE_PARAM_TYPE_STRING = 0;
	private static final int SERIALISE_PARAM_TYPE_LONG = 1;
	private static final int SERIALISE_PARAM_TYPE_INTEGER = 2;
	private static final int SERIALISE_PARAM_TYPE_ARRAY = 3;

	/**
	 * Written in place of a count to mark a null image list or custom map, and in place of a type
	 * code for a custom value of unsupported type.
	 */
	private static final int SERIALISE_OBJECT_NULL = -1;
	/**
	 * Int written before every string by writeUTF: 0 means null and nothing follows, 1 means a
	 * length and bytes follow.
	 */
	private static final int SERIALISE_STRING_NULL = 0;
	private static final int SERIALISE_STRING_NOT_NULL = 1;

	/**
	 * String fields default to empty rather than null because mergeMetadata treats empty as "leave
	 * unchanged" and null as "clear". setField and setListField look fields up by these exact
	 * names, so renaming a field changes which names callers can set.
	 */
	private String name = "";
	private String companyname = "";
	private String icon = "";
	private String validfrom = "";
	private String validto = "";
	private String description = "";
	private String category = "";
	private List<String> images = new ArrayList<String>();
	private String remarks = "";
	private String creatorusername = "";
	private String creatortimestamp = "";
	private String modifierusername = "";
	private String modifiertimestamp = "";
	private Map<String, Object> customParameters = new HashMap<String, Object>();

	/**
	 * fromTag returns ONE for null, for any unknown tag and for the empty string, because ONE's
	 * tag is empty.
	 */
	enum DataVersion {
		ONE(""), TWO("DATA_VERSION_2");

		private String tag;

		private DataVersion(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}

		public static DataVersion fromTag(String tag) {
			if (tag != null) {
				for (DataVersion value : DataVersion.values()) {
					if (tag.equalsIgnoreCase(value.getTag())) {
						return value;
					}
				}
			}
			return ONE;
		}

	}

	public WalletMetadata() {
	}

	/**
	 * Incoming entries overwrite existing ones with the same key, and keys absent from the
	 * incoming map are kept. A null argument leaves this map untouched, and a null own map is
	 * replaced by a new one before copying.
	 */
	private void mergeCustomParameters(Map<String, Object> customParameters) {
		if (customParameters == null) {
			return;
		}
		if (this.customParameters == null) {
			this.customParameters = new HashMap<String, Object>();
		}
		this.customParameters.putAll(customParameters);
	}

	/**
	 * Recurses into Object[] so nested arrays keep their shape: {"a", 5} becomes ARRAY, 2, STRING,
	 * marker 1, length 1, the byte, INTEGER, 5. A null, a Double or a primitive array such as
	 * int[] is not an Object[], so it is written as -1 and reads back as null.
	 */
	private void writeCustomObjectBytes(DataOutputStream dout, Object object)
			throws IOException {
		if (object instanceof String) {
			dout.writeInt(SERIALISE_PARAM_TYPE_STRING);
			writeUTF(dout, (String) object);
		} else if (object instanceof Long) {
			dout.writeInt(SERIALISE_PARAM_TYPE_LONG);
			dout.writeLong(((Long) object).longValue());
		} else if (object instanceof Integer) {
			dout.writeInt(SERIALISE_PARAM_TYPE_INTEGER);
			dout.writeInt(((Integer) object).intValue());
		} else if (object instanceof Object[]) {
			dout.writeInt(SERIALISE_PARAM_TYPE_ARRAY);
			Object[] array = (Object[]) object;
			dout.writeInt(array.length);
			for (int i = 0, n = array.length; i < n; i++) {
				writeCustomObjectBytes(dout, array[i]);
			}
		} else {
			dout.writeInt(SERIALISE_OBJECT_NULL);
		}
	}

	/**
	 * Writes standard UTF-8 with an int length instead of DataOutputStream.writeUTF's two-byte
	 * length, so strings longer than 65535 encoded bytes fit. For example, "é" is written as 1, 2,
	 * then its two bytes.
	 */
	private void writeUTF(DataOutputStream out, String string)
			throws IOException {
		if (string == null) {
			out.writeInt(SERIALISE_STRING_NULL);
		} else {
			out.writeInt(SERIALISE_STRING_NOT_NULL);
			byte[] bytes = string.getBytes("UTF-8");
			out.writeInt(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
	}

	/**
	 * Fields must be read in exactly the order serialise writes them. Images and custom parameters
	 * are appended to the empty default collections, and a count of -1 sets them to null. Input
	 * that ends early throws EOFException from the reads.
	 */
	public static WalletMetadata deserialse(byte[] bytes) throws IOException {

		WalletMetadata metadata = new WalletMetadata();

		ByteArrayInputStream bos = new ByteArrayInputStream(bytes);
		DataInputStream din = new DataInputStream(bos);

		try {
			// ByteArrayInputStream supports mark and reset, so version 1 data can be rewound after
			// the tag probe. Version 1 data begins with a string marker int of 0 or 1, whose first
			// two zero bytes make readUTF return "", which maps to ONE.
			din.mark(Integer.MAX_VALUE);
			DataVersion dataVersion = DataVersion.fromTag(din.readUTF());
			if (dataVersion == DataVersion.ONE) {
				din.reset(); // Data version 1 has no version tag
			}
			metadata.name = readUTF(din, dataVersion);
			metadata.companyname = readUTF(din, dataVersion);
			metadata.icon = readUTF(din, dataVersion);
			metadata.validfrom = readUTF(din, dataVersion);
			metadata.validto = readUTF(din, dataVersion);
			metadata.description = readUTF(din, dataVersion);
			metadata.category = readUTF(din, dataVersion);
			metadata.remarks = readUTF(din, dataVersion);
			metadata.creatorusername = readUTF(din, dataVersion);
			metadata.creatortimestamp = readUTF(din, dataVersion);
			metadata.modifierusername = readUTF(din, dataVersion);
			metadata.modifiertimestamp = readUTF(din, dataVersion);
			// Image count, or -1 for a null list.
			int n = din.readInt();
			if (n == SERIALISE_OBJECT_NULL) {
				metadata.images = null;
			} else {
				for (int i = 0; i < n; i++) {
					String string = readUTF(din, dataVersion);
					metadata.images.add(string);
				}
			}
			// Custom parameter count, or -1 for a null map. Each entry is a key string followed by
			// one typed value.
			n = din.readInt();
			if (n == SERIALISE_OBJECT_NULL) {
				metadata.customParameters = null;
			} else {
				for (int i = 0; i < n; i++) {
					String key = readUTF(din, dataVersion);
					Object object = readCustomParamObject(din, dataVersion);
					metadata.customParameters.put(key, object);
				}
			}
		} finally {
			try {
				din.close();
			} catch (IOException e) {
			}
			try {
				bos.close();
			} catch (IOException ioe2) {
			}
		}
		return metadata;
	}

	private static DataVersion getDataVersion(byte[] bytes) throws IOException {
		ByteArrayInputStream bos = new ByteArrayInputStream(bytes);
		DataInputStream din = new DataInputStream(bos);
		try {
			DataVersion dataVersion = DataVersion.fromTag(din.readUTF());
			return dataVersion;
		} finally {
			din.close();
			bos.close();
		}
	}

	/**
	 * Any type code not handled, including -1, consumes nothing further and returns null. That
	 * mirrors writeCustomObjectBytes, which writes no payload after -1.
	 */
	private static Object readCustomParamObject(DataInputStream din,
			DataVersion dataVersion) throws IOException {
		Object object = null;
		int type = din.readInt();
		switch (type) {
		case SERIALISE_PARAM_TYPE_INTEGER: {
			object = Integer.valueOf(din.readInt());
		}
			break;
		case SERIALISE_PARAM_TYPE_LONG: {
			object = Long.valueOf(din.readLong());
		}
			break;
		case SERIALISE_PARAM_TYPE_STRING: {
			object = readUTF(din, dataVersion);
		}
			break;
		case SERIALISE_PARAM_TYPE_ARRAY: {
			// An array's element count comes first, then each element is read recursively with its
			// own type code.
			int n = din.readInt();
			Object[] array = new Object[n];
			for (int i = 0; i < n; i++) {
				array[i] = readCustomParamObject(din, dataVersion);
			}
			object = array;
		}
			break;
		}

		return object;
	}

	/**
	 * Any marker other than 1 returns null without reading more. Version ONE strings use
	 * DataInputStream.readUTF (two-byte length, modified UTF-8), and version TWO strings use the
	 * int length and UTF-8 bytes that writeUTF produces.
	 */
	private static String readUTF(DataInputStream in, DataVersion dataVersion)
			throws IOException {
		String string = null;
		int se = in.readInt();
		if (se == SERIALISE_STRING_NOT_NULL) {
			switch (dataVersion) {
			case ONE:
				string = in.readUTF();
				break;
			case TWO:
				int byteLength = in.readInt();
				// A zero length gives "" without allocating or reading.
				if (byteLength == 0) {
					string = "";
				} else {
					byte[] bytes = new byte[byteLength];
					in.read(bytes, 0, bytes.length);
					string = new String(bytes, "UTF-8");
				}
			}
		}
		return string;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyName() {
		return companyname;
	}

	public void setCompanyName(String companyName) {
		this.companyname = companyName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getValidFrom() {
		return validfrom;
	}

	public void setValidFrom(String validfrom) {
		this.validfrom = validfrom;
	}

	public String getValidTo() {
		return validto;
	}

	public void setValidTo(String validTo) {
		this.validto = validTo;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getCreatorUserName() {
		return creatorusername;
	}

	public void setCreatorUserName(String creatorusername) {
		this.creatorusername = creatorusername;
	}

	public String getCreatorTimestamp() {
		return creatortimestamp;
	}

	public void setCreatorTimestamp(String creatortimestamp) {
		this.creatortimestamp = creatortimestamp;
	}

	public String getModifierUserName() {
		return modifierusername;
	}

	public void setModifierUserName(String modifierusername) {
		this.modifierusername = modifierusername;
	}

	public String getModifierTimestamp() {
		return modifiertimestamp;
	}

	public void setModifierTimestamp(String modifiertimestamp) {
		this.modifiertimestamp = modifiertimestamp;
	}

	public Map<String, Object> getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(Map<String, Object> customParameters) {
		this.customParameters = customParameters;
	}

	/**
	 * Converts loosely typed input before reflective assignment. The string "null" becomes null,
	 * and a Long is stored as its decimal text, so setField("validto", 20L) stores "20". A
	 * non-null value for "images" is wrapped in a one-element list. Unknown names and type
	 * mismatches are caught and ignored, leaving the field unchanged.
	 */
	public void setField(String fieldName, Object value) {
		try {
			if (value instanceof String && value.equals("null")) {
				value = null;
			} else if (value instanceof Long) {
				// Long values are stored as their string form
				value = value.toString();
				if (value.equals("null")) {
					value = null;
				}
			}

			if (value != null) {
				// The images field is a List, so a single string must be wrapped before Field.set
				// will accept it.
				if (fieldName.equals("images")) {
					List<String> imagesList = new ArrayList<String>();
					imagesList.add((String) value);
					value = imagesList;
				}
			}

			Field f = WalletMetadata.class.getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(this, value);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Assigns a list to the named field as is, without checking its element types. A missing field
	 * or incompatible type is silently ignored.
	 */
	public void setListField(String fieldName, List<Object> value) {
		try {
			Field f = WalletMetadata.class.getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(this, value);
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Each string field follows one rule: null in the source clears this field, empty keeps this
	 * field, and any other value overwrites it. For example, if this name is "A", a source name of
	 * "" keeps "A", "B" gives "B", and null gives null. A non-empty image list is taken by
	 * reference, not copied, and custom parameters are merged key by key.
	 */
	public void mergeMetadata(WalletMetadata metadata) {
		if (metadata.name == null) {
			this.name = null;
		} else if (!metadata.name.isEmpty()) {
			this.name = metadata.name;
		}

		if (metadata.category == null) {
			this.category = null;
		} else if (!metadata.category.isEmpty()) {
			this.category = metadata.category;
		}

		if (metadata.companyname == null) {
			this.companyname = null;
		} else if (!metadata.companyname.isEmpty()) {
			this.companyname = metadata.companyname;
		}

		if (metadata.description == null) {
			this.description = null;
		} else if (!metadata.description.isEmpty()) {
			this.description = metadata.description;
		}

		if (metadata.icon == null) {
			this.icon = null;
		} else if (!metadata.icon.isEmpty()) {
			this.icon = metadata.icon;
		}

		if (metadata.remarks == null) {
			this.remarks = null;
		} else if (!metadata.remarks.isEmpty()) {
			this.remarks = metadata.remarks;
		}

		if (metadata.validto == null) {
			this.validto = null;
		} else if (!metadata.validto.isEmpty()) {
			this.validto = metadata.validto;
		}

		if (metadata.validfrom == null) {
			this.validfrom = null;
		} else if (!metadata.validfrom.isEmpty()) {
			this.validfrom = metadata.validfrom;
		}

		if (metadata.creatortimestamp == null) {
			this.creatortimestamp = null;
		} else if (!metadata.creatortimestamp.isEmpty()) {
			this.creatortimestamp = metadata.creatortimestamp;
		}

		if (metadata.creatorusername == null) {
			this.creatorusername = null;
		} else if (!metadata.creatorusername.isEmpty()) {
			this.creatorusername = metadata.creatorusername;
		}

		if (metadata.modifiertimestamp == null) {
			this.modifiertimestamp = null;
		} else if (!metadata.modifiertimestamp.isEmpty()) {
			this.modifiertimestamp = metadata.modifiertimestamp;
		}

		if (metadata.modifierusername == null) {
			this.modifierusername = null;
		} else if (!metadata.modifierusername.isEmpty()) {
			this.modifierusername = metadata.modifierusername;
		}

		mergeCustomParameters(metadata.getCustomParameters());

		if (metadata.images == null) {
			this.images = null;
		} else if (!metadata.images.isEmpty()) {
			this.images = metadata.images;
		}
	}

	@Override
	public String toString() {
		return "WalletMetadata [name=" + name + ", companyname=" + companyname
				+ ", icon=" + icon + ", validfrom=" + validfrom + ", validto="
				+ validto + ", description=" + description + ", category="
				+ category + ", images=" + images + ", remarks=" + remarks
				+ ", creatorusername=" + creatorusername
				+ ", creatortimestamp=" + creatortimestamp
				+ ", modifierusername=" + modifierusername
				+ ", modifiertimestamp=" + modifiertimestamp
				+ ", customParameters=" + customParameters + "]";
	}

	// Parcelable methods

	private WalletMetadata(Parcel in) {
		// Reads must follow writeToParcel's order exactly, because Parcel values carry no field
		// names.
		name = in.readString();
		companyname = in.readString();
		icon = in.readString();
		validfrom = in.readString();
		validto = in.readString();
		description = in.readString();
		category = in.readString();
		images = new ArrayList<String>();
		in.readStringList(images);
		remarks = in.readString();
		creatorusername = in.readString();
		creatortimestamp = in.readString();
		modifierusername = in.readString();
		modifiertimestamp = in.readString();
		// The byte array length was written before the bytes, so the buffer can be sized before
		// readByteArray fills it.
		byte[] bytes = new byte[in.readInt()];
		in.readByteArray(bytes);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		try {
			// resolveClass is overridden so any class outside the allowed set fails with
			// InvalidClassException before it is loaded. That exception, or an empty byte array
			// from a failed write, is caught, and customParameters keeps its empty default map.
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isAllowedParamClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unsupported class");
					}
					return super.resolveClass(desc);
				}
			};
			customParameters = (Map<String, Object>) ois.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Strips array brackets and the L...; wrapper from a class name before checking the package.
	 * "[Ljava.lang.String;" becomes "java.lang.String" and is allowed, "[I" becomes "I" and is
	 * allowed as a primitive array, and "java.util.HashMap" is allowed.
	 */
	private static boolean isAllowedParamClass(String name) {
		String base = name;
		while (base.startsWith("[")) {
			base = base.substring(1);
		}
		if (base.startsWith("L") && base.endsWith(";")) {
			base = base.substring(1, base.length() - 1);
		}
		return (name.startsWith("[") && base.length() == 1)
				|| base.startsWith("java.lang.")
				|| base.startsWith("java.util.");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The custom map is Java-serialised into a length-prefixed byte array. If serialisation
	 * throws, for example because a value is not Serializable, a zero length and an empty array
	 * are written instead.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(companyname);
		dest.writeString(icon);
		dest.writeString(validfrom);
		dest.writeString(validto);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeStringList(images);
		dest.writeString(remarks);
		dest.writeString(creatorusername);
		dest.writeString(creatortimestamp);
		dest.writeString(modifierusername);
		dest.writeString(modifiertimestamp);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = new byte[0];
		try {
			ObjectOutput out;
			out = new ObjectOutputStream(bos);
			out.writeObject(customParameters);
			bytes = bos.toByteArray();
		} catch (IOException e) {
		}
		dest.writeInt(bytes.length);
		dest.writeByteArray(bytes);
	}

	/**
	 * Always writes the version 2 tag, so deserialse reads these bytes with version TWO string
	 * rules. A null image list or map is written as -1 instead of a count. On IOException the
	 * stack trace is printed and whatever bytes were already written are returned.
	 */
	public byte[] serialise() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bos);

		try {
			dout.writeUTF(DataVersion.TWO.getTag()); // Data version 2 tag
			writeUTF(dout, name);
			writeUTF(dout, companyname);
			writeUTF(dout, icon);
			writeUTF(dout, validfrom);
			writeUTF(dout, validto);
			writeUTF(dout, description);
			writeUTF(dout, category);
			writeUTF(dout, remarks);
			writeUTF(dout, creatorusername);
			writeUTF(dout, creatortimestamp);
			writeUTF(dout, modifierusername);
			writeUTF(dout, modifiertimestamp);

			if (images != null) {
				dout.writeInt(images.size());
				for (String string : images) {
					writeUTF(dout, string);
				}
			} else {
				dout.writeInt(SERIALISE_OBJECT_NULL);
			}

			if (customParameters != null) {
				dout.writeInt(customParameters.size());
				for (Map.Entry<String, Object> entry : customParameters.entrySet()) {
					writeUTF(dout, entry.getKey());
					writeCustomObjectBytes(dout, entry.getValue());
				}
			} else {
				dout.writeInt(SERIALISE_OBJECT_NULL);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				dout.close();
			} catch (Exception ex) {
			}
		}

		byte[] bytes = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException ioe2) {
		}
		return bytes;
	}

	/**
	 * Used by Android to rebuild instances from a Parcel through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<WalletMetadata> CREATOR = new Parcelable.Creator<WalletMetadata>() {
		public WalletMetadata createFromParcel(Parcel in) {
			return new WalletMetadata(in);
		}

		@Override
		public WalletMetadata[] newArray(int size) {
			return new WalletMetadata[size];
		}
	};

}
