/*
 * Holds descriptive wallet metadata as strings, an image list and a map of custom parameters, and
 * moves it through two separate encodings. The Android Parcel path writes the fields in a fixed
 * order and packs the custom map with Java object serialisation. The private Parcel constructor
 * reads that map back and accepts only a short list of map, string and number classes. The byte
 * path in serialise writes a version tag followed by length-prefixed fields, and deserialse reads
 * either that layout or an older untagged one, chosen by the tag. mergeMetadata, setField and
 * setListField update an existing instance in place.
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
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WalletMetadata - holds metadata about the wallet
 */
public class WalletMetadata implements Parcelable, Serializable {

	/**
	 * Fixed stream version for Java serialisation of this class; changing it makes instances
	 * serialised earlier fail to read.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * structure of data serialisation - data version
	 */
    private enum DataVersion {
    	/** Version 1 */
		ONE(""), 

		/** Version 2 */
		TWO("DATA_VERSION_2");

    	/**
    	 * Marker that serialise writes at the head of its stream; only TWO's tag is ever written
    	 * there.
    	 */
    	private String tag = "";
	
		DataVersion(String tag) {
			this.tag = tag;
		}
		
		/** Get data version tag
		 * @return String version tag
		 */
		public String getTag() {
			return tag;
		}
		
		/** Get data version from Tag
		 * @param tag the data version tag
		 * @return data version
		 */
		public static DataVersion fromTag(String tag) {
			// Falls back to ONE for a null tag or any tag that matches no constant. The comparison
			// ignores case, so "data_version_2" also resolves to TWO.
			DataVersion result = DataVersion.ONE;
			if (tag == null) {
				return result;
			}
			for (DataVersion dataVer : DataVersion.values()) {
				if (tag.equalsIgnoreCase(dataVer.tag)) {
					result = dataVer;
					break;
				}	
			}
			return result;
		}
    } ;
	
	/**
	 * String fields start empty rather than null; both encodings keep null and empty distinct, and
	 * mergeMetadata treats the two differently.
	 */
	private String name = "";
	private String companyname = "";
	private String icon = "";
	private String validfrom = "";
	private String validto = "";
	private String description = "";
	private String category = "";
	/**
	 * deserialse appends to this initial list, so it must exist before reading.
	 */
	private List<String> images = new ArrayList<String>();
	private String remarks = "";

	private String creatorusername = "";
	private String creatortimestamp = "";
	private String modifierusername = "";
	private String modifiertimestamp = "";

	/**
	 * Only String, Long, Integer and Object[] values survive serialise; any other value is written
	 * as a null marker and reads back as null.
	 */
	private Map<String, Object> customParameters = new HashMap<String, Object>();
	
	/**
	 * Type tags that writeCustomObjectBytes writes before each custom value and that
	 * readCustomParamObject switches on.
	 */
	private static final int SERIALISE_PARAM_TYPE_STRING = 0;
	private static final int SERIALISE_PARAM_TYPE_LONG = 1;
	private static final int SERIALISE_PARAM_TYPE_INTEGER = 2;
	private static final int SERIALISE_PARAM_TYPE_ARRAY = 3;

	/**
	 * Written in place of a count for a null list or map, and as the tag of a custom value of
	 * unsupported type; readCustomParamObject has no case for it, so such values read back as
	 * null.
	 */
	private static final int SERIALISE_OBJECT_NULL = -1;
	/**
	 * Flags that writeUTF writes before every string: 0 for null, 1 for a present string followed
	 * by its length and bytes.
	 */
	private static final int SERIALISE_STRING_NULL = 0;
	private static final int SERIALISE_STRING_NOT_NULL = 1;

	/**
	 * Class names that resolveClass lets through when reading the Parcel's custom map.
	 * resolveClass is called for each class descriptor in the stream, superclass ones included, so
	 * reading a Long also asks for java.lang.Number.
	 */
	private static final Set<String> PARCEL_PARAMETER_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.HashMap",
			"java.util.LinkedHashMap",
			"java.lang.String",
			"java.lang.Number",
			"java.lang.Long",
			"java.lang.Integer",
			"java.lang.Object"));
	
	/** Constructor
	 */
	public WalletMetadata() {
		
    }
	
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; Parcel data carries no field
	 * names, so a change in one method needs the same change in the other.
	 */
	private WalletMetadata(Parcel source) {
        name = source.readString();
        companyname = source.readString();
        icon = source.readString();
        validfrom = source.readString();
        validto = source.readString();
        description = source.readString();
        category = source.readString();
        // readStringList fills the list it is given, so a fresh list is created first.
        images = new ArrayList<String>();
        source.readStringList(images);
        remarks = source.readString();
        creatorusername = source.readString();
        creatortimestamp = source.readString();
        modifierusername = source.readString();
        modifiertimestamp = source.readString();
        // The map arrives as a length and then a byte array. If writeToParcel fell back to length
        // 0, the ObjectInputStream constructor reaches end of stream while reading its header, the
        // IOException is caught, and customParameters keeps its empty default.
        byte[] mapBuffer = new byte[source.readInt()];
        source.readByteArray(mapBuffer);
        ByteArrayInputStream bytes = new ByteArrayInputStream(mapBuffer);
        ObjectInputStream objReader;
		try {
			objReader = new ObjectInputStream(bytes) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Rejecting a class aborts readObject with InvalidClassException. A Double
					// value, for example, fails this check; the exception is caught below and the
					// whole map stays the empty default.
					if (!isParcelParameterClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unsupported custom parameter type");
					}
					return super.resolveClass(desc);
				}
			};
	        // Unchecked cast; the allowlist limits which classes may appear but does not check key
	        // or value types.
	        customParameters = (Map<String, Object>) objReader.readObject();
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
    }

	/**
	 * Leading [ characters mark array dimensions. "[Ljava.lang.String;" is reduced to
	 * "java.lang.String" and looked up. "[J" leaves one letter, a primitive element, and is
	 * accepted. "[Lfoo" has no closing ; and is refused. Names without brackets go straight to the
	 * set.
	 */
	private static boolean isParcelParameterClass(String className) {
		String component = className;
		while (component.startsWith("[")) {
			component = component.substring(1);
		}
		if (component.length() != className.length()) {
			if (!component.startsWith("L")) {
				return component.length() == 1;
			}
			if (!component.endsWith(";")) {
				return false;
			}
			component = component.substring(1, component.length() - 1);
		}
		return PARCEL_PARAMETER_CLASSES.contains(component);
	}
	
	/** Get Name
	 * @return name as String
	 */
	public String getName() {  
	  return name;
	}

	/** Set Name
	 * @param the name as String
	 */
	public void setName(String name) {
	  this.name = name;
	}
	
    /** Get CompanyName
	 * @return companyname as String
	 */
	public String getCompanyName() {
		  return companyname;
	 }

	/** Set CompanyName
	 * @param the companyname as String
	 */
	public void setCompanyName(String companyname) {
		this.companyname = companyname;
	}
   
    /** Get Icon
	 * @return icon as String
	 */
	public String getIcon() {
		  return icon;
	 }

	/** Set Icon
	 * @param the icon as String
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
    /** Get ValidFrom
	 * @return validfrom as String
	 */
	public String getValidFrom() {
		  return validfrom;
	 }

	/** Set ValidFrom
	 * @param the validfrom as String
	 */
	public void setValidFrom(String validfrom) {
		this.validfrom = validfrom;
	}
	
    /** Get ValidTo
	 * @return validto as String
	 */
	public String getValidTo() {
		  return validto;
	 }

	/** Set ValidTo
	 * @param the validto as String
	 */
	public void setValidTo(String validto) {
		this.validto = validto;
	}
	
    /** Get Description
	 * @return description as String
	 */
	public String getDescription() {
		  return description;
	 }

	/** Set Description
	 * @param the description as String
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/** Get Category
	 * @return category as String
	 */
	public String getCategory() {
		  return category;
	 }

	/** Set Category
	 * @param the category as String
	 */
	public void setCategory(String category) {
		this.category = category;
	}

    /** Get Images
	 * @return images as List<String>
	 */
	public List<String> getImages() {
		  // Returns the list itself, so changes made through it change this instance.
		  return images;
	 }

	/** Set Images
	 * @param the images as List<String>
	 */
	public void setImages(List<String> images) {
		this.images = images;
	}

    /** Get Remarks
	 * @return remarks as String
	 */
	public String getRemarks() {
		  return remarks;
	 }

	/** Set Remarks
	 * @param the remarks as String
	 */
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/** Get CreatorUserName
	 * @return creatorusername as String
	 */
	public String getCreatorUserName() {
		  return creatorusername;
	 }

	/** Set CreatorUserName
	 * @param the creatorusername as String
	 */
	public void setCreatorUserName(String creatorusername) {
		this.creatorusername = creatorusername;
	}
	
	/** Get CreatorTimestamp
	 * @return creatortimestamp as String
	 */
	public String getCreatorTimestamp() {
		  return creatortimestamp;
	 }

	/** Set CreatorTimestamp
	 * @param the creatortimestamp as String
	 */
	public void setCreatorTimestamp(String creatortimestamp) {
		this.creatortimestamp = creatortimestamp;
	}
	
	/** Get ModifierUserName
	 * @return modifierusername as String
	 */
	public String getModifierUserName() {
		  return modifierusername;
	 }

	/** Set ModifierUserName
	 * @param the modifierusername as String
	 */
	public void setModifierUserName(String modifierusername) {
		this.modifierusername = modifierusername;
	}
	
	/** Get ModifierTimestamp
	 * @return modifiertimestamp string
	 */
	public String getModifierTimestamp() {
		  return modifiertimestamp;
	 }

	/** Set ModifierTimestamp
	 * @param modifiertimestamp string
	 */
	public void setModifierTimestamp(String modifiertimestamp) {
		this.modifiertimestamp = modifiertimestamp;
	}

	/** Get Custom parameters 
	 * @return a Map of all custom parameters to their values.
	 */
	public Map<String, Object> getCustomParameters() {
		// Returns the live map, not a copy.
		return customParameters;
	}
	
	/** Set Custom parameters 
	 * @param a Map of all custom parameters to their values.
	 */
	public void setCustomParameters(Map<String, Object> customParameters) {
		this.customParameters = customParameters;
	}

	/** Set field 
	 * @param fieldname String name of the field
	 * @param value Object new value
	 */
	@SuppressWarnings("rawtypes")
	public void setField(String fieldname, Object value) {
		// The string "null" becomes a real null, and a Long becomes its decimal text, so 42L
		// stored into a String field gives "42". For images, a non-null value is taken as one
		// String and wrapped in a one-element list. An unknown field name or a value of the wrong
		// type raises a reflection exception that is swallowed, and the field is left unchanged.
		try {
			if (value instanceof String && ((String)value).equals("null")) {
				value = null;
			} else if (value instanceof Long) {
				value = ((Long)value).toString();
				if (value.equals("null")) {
					value = null;
				}
			}
			if (null != value) {
				if (fieldname.equals("images")) {
					String element = (String)value;
					List<String> list = new ArrayList<String>();
					list.add(element);
					value = list;
				} 
			}
			
			Field field;
			field = WalletMetadata.class.getDeclaredField(fieldname);
			// Needed because every field is private.
			field.setAccessible(true);
			field.set(this, value);
		} catch (SecurityException e1) {
		} catch (NoSuchFieldException e1) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/** Set list field
	 * @param fieldname name of the field
	 * @param list the new string list
	 */
	public void setListField (String fieldname, List<Object> list) {
		// Assigns the list as given, with no conversion; a bad field name or an incompatible field
		// type is silently ignored.
		try {
			Field field = WalletMetadata.class.getDeclaredField(fieldname);
			field.setAccessible(true);
			field.set(this, list);
		} catch (SecurityException e1) {
		} catch (NoSuchFieldException e1) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/** Merge specified wallet metadata into this instance
	 * @param wprofile  WalletMetaData instance to merge
	 */
	public void mergeMetadata(WalletMetadata wprofile) {
		// Each string field follows one rule. A null in wprofile clears this field, an empty
		// string keeps the current value, and anything else replaces it. For example, a source
		// name of "Gold" overwrites, "" keeps the current name, and null sets it to null. wprofile
		// itself must not be null.
		if (wprofile.name == null) {
			name = null;
		} else if (!wprofile.name.isEmpty()) {
			name = wprofile.name;
		}
		if (wprofile.category == null) {
			category = null;
		} else if (!wprofile.category.isEmpty()) {
			category = wprofile.category;
		}
		if (wprofile.companyname == null) {
			companyname = null;
		} else if (!wprofile.companyname.isEmpty()) {
			companyname = wprofile.companyname;
		}
		if (wprofile.description == null) {
			description = null;
		} else if (!wprofile.description.isEmpty()) {
			description = wprofile.description;
		}
		if (wprofile.icon == null) {
			icon = null;
		} else if (!wprofile.icon.isEmpty()) {
			icon = wprofile.icon;
		}
		if (wprofile.remarks == null) {
			remarks = null;
		} else if (!wprofile.remarks.isEmpty()) {
			remarks = wprofile.remarks;
		}
		if (wprofile.validto == null) {
			validto = null;
		} else if (!wprofile.validto.isEmpty()) {
			validto = wprofile.validto;
		}
		if (wprofile.validfrom == null) {
			validfrom = null;
		} else if (!wprofile.validfrom.isEmpty()) {
			validfrom = wprofile.validfrom;
		}
		if (wprofile.creatortimestamp == null) {
			creatortimestamp = null;
		} else if (!wprofile.creatortimestamp.isEmpty()) {
			creatortimestamp = wprofile.creatortimestamp;
		}
		if (wprofile.creatorusername == null) {
			creatorusername = null;
		} else if (!wprofile.creatorusername.isEmpty()) {
			creatorusername = wprofile.creatorusername;
		}
		if (wprofile.modifiertimestamp == null) {
			modifiertimestamp = null;
		} else if (!wprofile.modifiertimestamp.isEmpty()) {
			modifiertimestamp = wprofile.modifiertimestamp;
		}
		if (wprofile.modifierusername == null) {
			modifierusername = null;
		} else if (!wprofile.modifierusername.isEmpty()) {
			modifierusername = wprofile.modifierusername;
		}
		// Custom parameters are merged key by key rather than replaced.
		mergeCustomParameters(wprofile.getCustomParameters());

		// Same rule as the strings, with an empty list in place of an empty string; the source
		// list is shared, not copied.
		if (wprofile.images == null) {
			images = null;
		} else if (!wprofile.images.isEmpty()) {
			images = wprofile.images;
		}
	}
	
	/**
	 * A null source clears this map, and a null target becomes a copy of the source. Otherwise
	 * source entries are added: equal keys take the source value and keys only this map has are
	 * kept. For example, {a=1,b=2} merged with {b=3} gives {a=1,b=3}.
	 */
	private void mergeCustomParameters(Map<String, Object> customParameters) {
		if (customParameters == null) {
			this.customParameters = null;
		} else if (this.customParameters == null) {
			this.customParameters = new HashMap<String, Object>(customParameters);
		} else {
			this.customParameters.putAll(customParameters);
		}
	}

	@Override
	public String toString() {
		return "WalletMetadata [name=" + name + ", companyname=" + companyname
				+ ", icon=" + icon + ", validfrom=" + validfrom + ", validto="
				+ validto + ", description=" + description + ", category="
				+ category + ", images=" + images + ", remarks=" + remarks
				+ ", creatorusername=" + creatorusername + ", creatortimestamp="
				+ creatortimestamp + ", modifierusername=" + modifierusername
				+ ", modifiertimestamp=" + modifiertimestamp
				+ ", customParameters=" + customParameters + "]";
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel deliver, int flags) {
		// Order must match the Parcel constructor; images sits between category and remarks.
		deliver.writeString(name);
		deliver.writeString(companyname);
		deliver.writeString(icon);
		deliver.writeString(validfrom);
		deliver.writeString(validto);
		deliver.writeString(description);
		deliver.writeString(category);
		deliver.writeStringList(images);
		deliver.writeString(remarks);
		deliver.writeString(creatorusername);
		deliver.writeString(creatortimestamp);
		deliver.writeString(modifierusername);
		deliver.writeString(modifiertimestamp);
        // The map is packed with Java object serialisation and written as its length, then the
        // bytes, in the order the constructor reads them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objWriter;
		try {
			objWriter = new ObjectOutputStream(bytes);
			objWriter.writeObject(customParameters);
	        byte[] map = bytes.toByteArray();
	        deliver.writeInt(map.length);
	        deliver.writeByteArray(map);
		} catch (IOException e) {
			// After a failure an empty array is still written, so the fields that follow stay
			// aligned and the reader ends up with an empty map.
			deliver.writeInt(0);
			deliver.writeByteArray(new byte[0]);
		}
	}
	
    /**
     * Android rebuilds instances and arrays from a Parcel through this, using the private
     * constructor.
     */
    public static final Parcelable.Creator<WalletMetadata> CREATOR = new Parcelable.Creator<WalletMetadata>() {

		@Override
		public WalletMetadata[] newArray(int size) {
			return new WalletMetadata[size];
		}

		@Override
		public WalletMetadata createFromParcel(Parcel source) {
			return new WalletMetadata(source);
		}
    };
   
    /** Serialise the wallet metadata instance
     * @return data as byte[]
     */
    public byte[] serialise() {
    	// Writes the version TWO layout. First comes the tag in DataOutputStream.writeUTF form,
    	// then twelve strings through this class's writeUTF. Then the image list as a count or -1
    	// followed by its strings, and the custom map as a count or -1 followed by key and tagged
    	// value pairs. Unlike the Parcel order, remarks precede the creator and modifier fields
    	// and images follow them.
    	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		try {
			os.writeUTF(WalletMetadata.DataVersion.TWO.getTag());
			writeUTF(os, name);
			writeUTF(os, companyname);
			writeUTF(os, icon);
			writeUTF(os, validfrom);
			writeUTF(os, validto);
			writeUTF(os, description);
			writeUTF(os, category);
			writeUTF(os, remarks);
			writeUTF(os, creatorusername);
			writeUTF(os, creatortimestamp);
			writeUTF(os, modifierusername);
			writeUTF(os, modifiertimestamp);
			if (images == null) {
				os.writeInt(SERIALISE_OBJECT_NULL);
			} else {
				os.writeInt(images.size());
				for (String image : images) {
					writeUTF(os, image);
				}
			}
			if (customParameters == null) {
				os.writeInt(SERIALISE_OBJECT_NULL);
			} else {
				os.writeInt(customParameters.size());
				for( Map.Entry<String, Object> valObj : customParameters.entrySet()) {
					writeUTF(os, valObj.getKey());
					writeCustomObjectBytes(os, valObj.getValue());
				}
			}
		} catch (IOException e) {
			// The exception is printed, and the bytes written before it are still returned.
			e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (Exception e) {}
		}
		byte[] data = bytes.toByteArray();
		try {
			bytes.close();
		} catch (IOException e) {}
		return data;
    }
    
    /**
     * Writes a type tag and then the value. Long 5 becomes tag 1 and eight bytes. Object[]{"a", 7}
     * becomes tag 3 and length 2, then tag 0 with "a" and tag 2 with 7. Anything else, including
     * null, Double or an int[], writes only -1.
     */
    private void writeCustomObjectBytes(DataOutputStream os, Object value) throws IOException {
    	if (value instanceof String) {
    		os.writeInt(SERIALISE_PARAM_TYPE_STRING);
    		writeUTF(os, (String)value);
    	} else if (value instanceof Long) {
    		os.writeInt(SERIALISE_PARAM_TYPE_LONG);
    		os.writeLong((Long)value);
    	} else if (value instanceof Integer) {
    		os.writeInt(SERIALISE_PARAM_TYPE_INTEGER);
    		os.writeInt((Integer)value);
    	} else if (value instanceof Object[]){
    		os.writeInt(SERIALISE_PARAM_TYPE_ARRAY);
    		Object[] array = (Object[])value;
    		os.writeInt(array.length);
    		for (Object obj :array) {
    			writeCustomObjectBytes(os, obj);
    		}
    	} else {
    		os.writeInt(SERIALISE_OBJECT_NULL);
    	}
    }

    /**
     * After the flag, writes the UTF-8 byte count rather than the character count: "é" is one
     * character but two bytes, so size is 2.
     */
    private void writeUTF(DataOutputStream os, String value) throws IOException {
		if (value == null) {
			os.writeInt(SERIALISE_STRING_NULL);
		} else {
			os.writeInt(SERIALISE_STRING_NOT_NULL);
			byte[] valData = value.getBytes("UTF-8");
			int size = valData.length;
			os.writeInt(size);
			os.write(valData, 0, size);
		}
    }
    
    /** Deserialise serialised instance of WalletMetadata
     * @param data of instance
     * @return WalletMetadata instance
     * @throws IOException
     */
    public static WalletMetadata deserialse(byte[] data) throws IOException {
    	// Reads the layout that serialise writes, or the older ONE layout. A TWO stream opens with
    	// TWO's tag. ONE streams carry no tag, so the first readUTF consumes bytes of the first
    	// field, the result resolves to ONE unless it equals TWO's tag, and reset rewinds before
    	// the fields are read.
    	WalletMetadata result = new WalletMetadata();
    	
    	ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(bytes);
		try {
			// ByteArrayInputStream supports mark and ignores the read limit, so reset returns to
			// the first byte.
			is.mark(Integer.MAX_VALUE);
			String versionTag = is.readUTF();
			DataVersion versionData = DataVersion.fromTag(versionTag);
			if (versionData == DataVersion.ONE) {
				is.reset();
			}
			
			// Same string order as serialise; readUTF needs the version to know how each string
			// body is encoded.
			result.name = readUTF(is, versionData);
			result.companyname = readUTF(is, versionData);
			result.icon = readUTF(is, versionData);
			result.validfrom = readUTF(is, versionData);
			result.validto = readUTF(is, versionData);
			result.description = readUTF(is, versionData);
			result.category = readUTF(is, versionData);
			result.remarks = readUTF(is, versionData);
			result.creatorusername = readUTF(is, versionData);
			result.creatortimestamp = readUTF(is, versionData);
			result.modifierusername = readUTF(is, versionData);
			result.modifiertimestamp = readUTF(is, versionData);
			// -1 gives a null list. Any other count appends that many strings to the instance's
			// empty list, so a count of 0 yields an empty list.
			int imagesSize = is.readInt();
			if (imagesSize == SERIALISE_OBJECT_NULL) {
				result.images = null;
			} else {
				for (int i=0; i<imagesSize; i++) {
					String image = readUTF(is, versionData);
					result.images.add(image);
				}
			}
			// -1 gives a null map; otherwise each key is followed by a tagged value, and a
			// repeated key keeps the later value.
			int customParametersSize = is.readInt();
			if (customParametersSize == SERIALISE_OBJECT_NULL) {
				result.customParameters = null;
			} else {
				for (int i=0; i<customParametersSize; i++) {
					String key = readUTF(is, versionData);
					Object value = readCustomParamObject(is, versionData);
					result.customParameters.put(key, value);
				}
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {}
			try {
				bytes.close();
			} catch (IOException e) {}
		}
    	
    	return result;
    }
    
	private static DataVersion getDataVersion(byte[] data) throws IOException {
		
    	ByteArrayInputStream bytes = new ByteArrayInputStream(data);
		DataInputStream is = new DataInputStream(bytes);
		
		try {
			String versionTag = is.readUTF();
			return DataVersion.fromTag(versionTag);
		} finally {
			is.close();
			bytes.close();
		}
	}

    /**
     * Reads a type tag and the value it announces, recursing for array elements. A tag with no
     * case, such as the -1 written for null or unsupported values, reads nothing more and returns
     * null. Long and Integer come back boxed as the types they were written with.
     */
    private static Object readCustomParamObject(DataInputStream is, DataVersion versionData) throws IOException {
    	Object result = null;
    	
    	switch(is.readInt()) {
    		case SERIALISE_PARAM_TYPE_STRING: {
    			String value = readUTF(is, versionData);
    			result = value;
    			break;
    		}
    		case SERIALISE_PARAM_TYPE_LONG: {
    			long value = is.readLong();
    			result = value;
    			break;
    		}
    		case SERIALISE_PARAM_TYPE_INTEGER: {
    			int value = is.readInt();
    			result = value;
    			break;
    		}
    		case SERIALISE_PARAM_TYPE_ARRAY: {
    			int size = is.readInt();
    			Object[] array = new Object[size];
    			for (int i=0; i<size; i++) {
    				Object value = readCustomParamObject(is, versionData);
    				array[i] = value;
    			}
    			result = array;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * A flag other than 1 means null, and nothing more is read. For flag 1, ONE streams hold the
     * body in DataInputStream.readUTF form. TWO streams hold an int byte count and raw UTF-8
     * bytes, and a count of 0 gives an empty string.
     */
    private static String readUTF(DataInputStream is, DataVersion versionData) throws IOException {
    	String result = null;
    	int valid = is.readInt();
    	switch(valid) {
    		case SERIALISE_STRING_NOT_NULL:
    			switch(versionData) {
    			case ONE:
    				result = is.readUTF();
    				break;
    			case TWO: {
    				int size = is.readInt();
    				if (size == 0) {
    					result = "";
    				} else {
	    				byte[] data = new byte[size];
	    				is.read(data, 0, size);
	    				result = new String(data, "UTF-8");
    				}
    				break;
    				}
    			}
    			break;
    	}
    	return result;
    }

}
