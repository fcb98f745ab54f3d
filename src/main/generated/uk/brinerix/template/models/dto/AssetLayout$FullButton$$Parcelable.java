/*
 * Writes an AssetLayout.FullButton into a Parcel field by field and rebuilds it, using the same
 * identity-key scheme as the ButtonsPositioning wrapper so one IdentityCollection can be threaded
 * through nested calls. The contents field is private to ConditionalButtonImpl, so it is read and
 * set by name through InjectionUtil, and its value is passed to Contents$$Parcelable with the
 * shared collection. The field order is offImage, action, useOnImage, title, onImage, contents,
 * originalTitle, and read must follow that order exactly.
 */
package uk.brinerix.template.models.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AssetLayout$FullButton$$Parcelable implements Parcelable, ParcelWrapper<uk.brinerix.template.models.dto.AssetLayout.FullButton> {

	/**
	 * The wrapped button, returned unchanged by getParcel.
	 */
	private uk.brinerix.template.models.dto.AssetLayout.FullButton fullButton$$1;

	public static final Parcelable.Creator<AssetLayout$FullButton$$Parcelable> CREATOR
			= new Parcelable.Creator<AssetLayout$FullButton$$Parcelable>() {
		@SuppressWarnings({
				"unchecked"
		})
		@Override
		public AssetLayout$FullButton$$Parcelable createFromParcel(Parcel parcel$$2) {
			return new AssetLayout$FullButton$$Parcelable(read(parcel$$2, new IdentityCollection()));
		}

		@Override
		public AssetLayout$FullButton$$Parcelable[] newArray(int size) {
			return new AssetLayout$FullButton$$Parcelable[size];
		}
	};

	public AssetLayout$FullButton$$Parcelable(uk.brinerix.template.models.dto.AssetLayout.FullButton fullButton$$2) {
		fullButton$$1 = fullButton$$2;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		write(fullButton$$1, parcel$$0, flags, new IdentityCollection());
	}

	public static void write(uk.brinerix.template.models.dto.AssetLayout.FullButton fullButton$$6,
	                         Parcel parcel$$4,
	                         int flags$$5,
	                         IdentityCollection identityMap$$5) {
		// -1 means this button is seen for the first time in this pass; otherwise only its earlier
		// key is written and the fields are skipped.
		int identity$$5 = identityMap$$5.getKey(fullButton$$6);
		if (identity$$5 != -1) {
			parcel$$4.writeInt(identity$$5);
		} else {
			parcel$$4.writeInt(identityMap$$5.put(fullButton$$6));
			parcel$$4.writeString(fullButton$$6.offImage);
			parcel$$4.writeString(fullButton$$6.action);
			// The boolean travels as 1 or 0; read treats only 1 as true.
			parcel$$4.writeInt(fullButton$$6.useOnImage ? 1 : 0);
			parcel$$4.writeString(fullButton$$6.title);
			parcel$$4.writeString(fullButton$$6.onImage);
			// The name "contents" must match the private field in ConditionalButtonImpl. Renaming
			// that field breaks both this lookup and the matching setField in read.
			Contents$$Parcelable.write(InjectionUtil.getField(Contents.class,
							AssetLayout.ConditionalButtonImpl.class,
							fullButton$$6,
							"contents"),
					parcel$$4,
					flags$$5,
					identityMap$$5);
			// originalTitle is written as stored, so a title captured before parceling comes back
			// unchanged.
			parcel$$4.writeString(fullButton$$6.originalTitle);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public uk.brinerix.template.models.dto.AssetLayout.FullButton getParcel() {
		return fullButton$$1;
	}

	@SuppressWarnings({
			"unchecked"
	})
	public static uk.brinerix.template.models.dto.AssetLayout.FullButton read(Parcel parcel$$7, IdentityCollection identityMap$$6) {
		int identity$$6 = parcel$$7.readInt();
		// An already known key returns the earlier instance, unless its slot is still reserved,
		// which means a loop and ends reading with an exception.
		if (identityMap$$6.containsKey(identity$$6)) {
			if (identityMap$$6.isReserved(identity$$6)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			return (uk.brinerix.template.models.dto.AssetLayout.FullButton) identityMap$$6.get(identity$$6);
		} else {
			// The new button is registered before its fields are read, so a nested Contents record
			// that refers back to it resolves instead of being read twice.
			int key$$6 = identityMap$$6.reserve();
			uk.brinerix.template.models.dto.AssetLayout.FullButton fullButton$$8 = new uk.brinerix.template.models.dto.AssetLayout.FullButton();
			identityMap$$6.put(key$$6, fullButton$$8);
			fullButton$$8.offImage = parcel$$7.readString();
			fullButton$$8.action = parcel$$7.readString();
			fullButton$$8.useOnImage = parcel$$7.readInt() == 1;
			fullButton$$8.title = parcel$$7.readString();
			fullButton$$8.onImage = parcel$$7.readString();
			InjectionUtil.setField(AssetLayout.ConditionalButtonImpl.class,
					fullButton$$8,
					"contents",
					Contents$$Parcelable.read(parcel$$7, identityMap$$6));
			fullButton$$8.originalTitle = parcel$$7.readString();
			// Storing the button under the parcel's key lets later references in the same parcel
			// reuse it.
			identityMap$$6.put(identity$$6, fullButton$$8);
			return fullButton$$8;
		}
	}

}
