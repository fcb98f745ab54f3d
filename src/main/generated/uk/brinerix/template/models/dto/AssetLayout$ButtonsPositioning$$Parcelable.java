/*
 * Carries an AssetLayout.ButtonsPositioning through an Android Parcel, using Parceler's
 * IdentityCollection so each object is written once and later references to it become a single
 * integer key. writeToParcel and CREATOR.createFromParcel each start a fresh IdentityCollection
 * and delegate to the static write and read. Those methods walk the full-button and icon-button
 * lists and pass each element, with the same collection, to the FullButton and IconButton
 * wrappers, so an instance shared between lists stays shared after reading. read must consume ints
 * and nested records in exactly the order write produced them.
 */
package uk.brinerix.template.models.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class AssetLayout$ButtonsPositioning$$Parcelable
		implements Parcelable, ParcelWrapper<uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning> {

	/**
	 * The wrapped instance: getParcel returns it and writeToParcel serializes it.
	 */
	private uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning buttonsPositioning$$1;

	public static final Parcelable.Creator<AssetLayout$ButtonsPositioning$$Parcelable> CREATOR
			= new Parcelable.Creator<AssetLayout$ButtonsPositioning$$Parcelable>() {
		@SuppressWarnings({
				"unchecked"
		})
		@Override
		public AssetLayout$ButtonsPositioning$$Parcelable createFromParcel(Parcel parcel$$2) {
			// A new IdentityCollection per top-level parcel means identity keys only have meaning
			// inside that one parcel.
			return new AssetLayout$ButtonsPositioning$$Parcelable(read(parcel$$2, new IdentityCollection()));
		}

		@Override
		public AssetLayout$ButtonsPositioning$$Parcelable[] newArray(int size) {
			return new AssetLayout$ButtonsPositioning$$Parcelable[size];
		}
	};

	public AssetLayout$ButtonsPositioning$$Parcelable(uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning buttonsPositioning$$2) {
		buttonsPositioning$$1 = buttonsPositioning$$2;
	}

	@Override
	public void writeToParcel(Parcel parcel$$0, int flags) {
		write(buttonsPositioning$$1, parcel$$0, flags, new IdentityCollection());
	}

	public static void write(uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning buttonsPositioning$$6, Parcel parcel$$4, int flags$$5, IdentityCollection identityMap$$5) {
		// getKey gives -1 if this object has not been written yet in this pass; any other value is
		// the key from its first write, so a repeat reference costs one int.
		int identity$$5 = identityMap$$5.getKey(buttonsPositioning$$6);
		if (identity$$5 != -1) {
			parcel$$4.writeInt(identity$$5);
		} else {
			// put assigns and returns a new key, which goes out before the fields so read can
			// register the instance under it. The layout is: key, full-button count or -1, each
			// full button, icon-button count or -1, each icon button.
			parcel$$4.writeInt(identityMap$$5.put(buttonsPositioning$$6));
			if (buttonsPositioning$$6.fullButton == null) {
				// -1 marks a null list so it stays distinct from an empty one (count 0); read
				// turns any negative count back into null.
				parcel$$4.writeInt(-1);
			} else {
				parcel$$4.writeInt(buttonsPositioning$$6.fullButton.size());
				for (uk.brinerix.template.models.dto.AssetLayout.FullButton fullButton$$2 : buttonsPositioning$$6.fullButton) {
					AssetLayout$FullButton$$Parcelable.write(fullButton$$2, parcel$$4, flags$$5, identityMap$$5);
				}
			}
			if (buttonsPositioning$$6.iconButton == null) {
				parcel$$4.writeInt(-1);
			} else {
				parcel$$4.writeInt(buttonsPositioning$$6.iconButton.size());
				for (uk.brinerix.template.models.dto.AssetLayout.IconButton iconButton$$2 : buttonsPositioning$$6.iconButton) {
					AssetLayout$IconButton$$Parcelable.write(iconButton$$2, parcel$$4, flags$$5, identityMap$$5);
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning getParcel() {
		return buttonsPositioning$$1;
	}

	@SuppressWarnings({
			"unchecked"
	})
	public static uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning read(Parcel parcel$$7, IdentityCollection identityMap$$6) {
		int identity$$6 = parcel$$7.readInt();
		// A known key means the object was already met in this parcel; if its slot is still only
		// reserved, that object is still being built, so returning it would close a loop and
		// reading stops with an exception.
		if (identityMap$$6.containsKey(identity$$6)) {
			if (identityMap$$6.isReserved(identity$$6)) {
				throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
			}
			return (uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning) identityMap$$6.get(identity$$6);
		} else {
			// The slot is reserved and the empty instance registered before any children are read,
			// so nested reads that point back to this object find it.
			int key$$6 = identityMap$$6.reserve();
			uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning buttonsPositioning$$8 = new uk.brinerix.template.models.dto.AssetLayout.ButtonsPositioning();
			identityMap$$6.put(key$$6, buttonsPositioning$$8);
			List<uk.brinerix.template.models.dto.AssetLayout.FullButton> fullButton$$9;
			int count$$12 = parcel$$7.readInt();
			// Example: a count of 2 reads two FullButton records and builds a list of two; -1
			// leaves the field null.
			if (count$$12 < 0) {
				fullButton$$9 = null;
			} else {
				fullButton$$9 = new ArrayList<uk.brinerix.template.models.dto.AssetLayout.FullButton>(count$$12);
				for (int i = 0; i < count$$12; i++) {
					fullButton$$9.add(AssetLayout$FullButton$$Parcelable.read(parcel$$7, identityMap$$6));
				}
			}
			buttonsPositioning$$8.fullButton = fullButton$$9;
			List<uk.brinerix.template.models.dto.AssetLayout.IconButton> iconButton$$11;
			int count$$13 = parcel$$7.readInt();
			if (count$$13 < 0) {
				iconButton$$11 = null;
			} else {
				iconButton$$11 = new ArrayList<uk.brinerix.template.models.dto.AssetLayout.IconButton>(count$$13);
				for (int i$$1 = 0; i$$1 < count$$13; i$$1++) {
					iconButton$$11.add(AssetLayout$IconButton$$Parcelable.read(parcel$$7, identityMap$$6));
				}
			}
			buttonsPositioning$$8.iconButton = iconButton$$11;
			// Registering under the key taken from the parcel lets later back-references in the
			// same parcel resolve to this very instance.
			identityMap$$6.put(identity$$6, buttonsPositioning$$8);
			return buttonsPositioning$$8;
		}
	}

}
