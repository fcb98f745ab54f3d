/*
 * Moves an AssetLayout.IconButton into and out of a Parcel with the same layout as the FullButton
 * wrapper: an identity key, then offImage, action, useOnImage, title, onImage, contents and
 * originalTitle. A repeated button is written only as its key, and read hands back the instance
 * already rebuilt for that key. Because contents is private to ConditionalButtonImpl,
 * InjectionUtil reaches it by field name in both directions, and Contents$$Parcelable handles its
 * value with the same IdentityCollection. Any change to the write order must be mirrored in read.
 */
package uk.brinerix.template.models.dto;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AssetLayout$IconButton$$Parcelable implements Parcelable, ParcelWrapper<uk.brinerix.template.models.dto.AssetLayout.IconButton> {

	/**
	 * The wrapped icon button that getParcel returns.
	 */
	private uk.brinerix.template.models.dto.AssetLayout.IconButton iconButton$$1;

	public static final Parcelable.Creator<AssetLayout$IconButton$$Parcelable> CREATOR
			= new Parcelable.Creator<AssetLayout$IconButton$$Parcelable>() {
		@SuppressWarnings({
				"unchecked"
		})
		@Override
		public AssetLayout$IconButton$$Parcelable createFromParcel(Parcel parcel$$2) {
			return new AssetLayout$IconButton$$Parcelable(read(parcel$$2, new IdentityCollection()));
		}

		@Override
		public AssetLayout$IconButton$$Parcelable[] newArray(int size) {
			return new AssetLayout$IconButton$$Parcelable[size];
		}
	};

	public AssetLayout$IconButton$$Parcelable(uk.brinerix.template.models.dto.AssetLayout.IconButton iconButton$$2) {
		iconButton$$1 = iconButton$$2;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		write(iconButton$$1, parcel$$0, flags, new IdentityCollection());
	}

	public static void write(uk.brinerix.template.models.dto.AssetLayout.IconButton iconButton$$6,
	                         Parcel parcel$$4,
	                         int flags$$5,
	                         IdentityCollection identityMap$$5) {
		// A key other than -1 shows the button was already written in this pass, so a single int
		// stands for it.
		int identity$$5 = identityMap$$5.getKey(iconButton$$6);
		if (identity$$5 != -1) {
			parcel$$4.writeInt(identity$$5);
		} else {
			parcel$$4.writeInt(identityMap$$5.put(iconButton$$6));
			parcel$$4.writeString(iconButton$$6.offImage);
			parcel$$4.writeString(iconButton$$6.action);
			// Stored as 1 for true and 0 for false; read maps only 1 back to true.
			parcel$$4.writeInt(iconButton$$6.useOnImage ? 1 : 0);
			parcel$$4.writeString(iconButton$$6.title);
			parcel$$4.writeString(iconButton$$6.onImage);
			// The literal "contents" has to match the private field name in ConditionalButtonImpl,
			// both here and in the setField call in read.
			Contents$$Parcelable.write(InjectionUtil.getField(Contents.class,
							AssetLayout.ConditionalButtonImpl.class,
							iconButton$$6,
							"contents"),
					parcel$$4,
					flags$$5,
					identityMap$$5);
			// originalTitle goes last, so it keeps whatever title was captured before parceling.
			parcel$$4.writeString(iconButton$$6.originalTitle);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public uk.brinerix.template.models.dto.AssetLayout.IconButton getParcel() {
		return iconButton$$1;
	}

	@SuppressWarnings({
			"unchecked"
	})
	public static uk.brinerix.template.models.dto.AssetLayout.IconButton read(Parcel parcel$$7, IdentityCollection identityMap$$6) {
		int identity$$6 = parcel$$7.readInt();
		// A reserved but unfinished key means the button is still under construction higher up, so
		// reading throws instead of returning a half-built object.
		if (identityMap$$6.containsKey(identity$$6)) {
			if (identityMap$$6.isReserved(identity$$6)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			return (uk.brinerix.template.models.dto.AssetLayout.IconButton) identityMap$$6.get(identity$$6);
		} else {
			// Reserving and registering the button before its fields lets nested records that
			// point back at it find it.
			int key$$6 = identityMap$$6.reserve();
			uk.brinerix.template.models.dto.AssetLayout.IconButton iconButton$$8 = new uk.brinerix.template.models.dto.AssetLayout.IconButton();
			identityMap$$6.put(key$$6, iconButton$$8);
			iconButton$$8.offImage = parcel$$7.readString();
			iconButton$$8.action = parcel$$7.readString();
			iconButton$$8.useOnImage = parcel$$7.readInt() == 1;
			iconButton$$8.title = parcel$$7.readString();
			iconButton$$8.onImage = parcel$$7.readString();
			InjectionUtil.setField(AssetLayout.ConditionalButtonImpl.class,
					iconButton$$8,
					"contents",
					Contents$$Parcelable.read(parcel$$7, identityMap$$6));
			iconButton$$8.originalTitle = parcel$$7.readString();
			// The key from the parcel now maps to the finished button for later back-references.
			identityMap$$6.put(identity$$6, iconButton$$8);
			return iconButton$$8;
		}
	}

}
